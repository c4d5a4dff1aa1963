/*
 * RecyclerView adapter that shows a JSONArray of cars, one row per object with brand, gearbox
 * type, daily price and a thumbnail. Images load through a Volley ImageLoader backed by an LRU
 * bitmap cache. Row taps go to a single listener as the tapped position.
 */
package frg.findcars;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cyralin.base2.R;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.android.volley.toolbox.Volley;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import util.BitmapLruCache;
import util.CustomHandleJson;
import util.CustomLog;

public class AdaCarsList extends RecyclerView.Adapter<AdaCarsList.ViewHolder> {

    private static final String LOG_TAG = AdaCarsList.class.getName();
    private JSONArray mDataset;
    private ImageLoader mImageLoader;
    /**
     * Static so that the static ViewHolder's click handler can reach it; the most recent setter
     * call applies to every row.
     */
    private static ItemClickListener mListener;

    public interface ItemClickListener {
        public void onItemClick(int pos);
    }

    public void setItemClickListener(ItemClickListener listener) {
        mListener = listener;
    }

    public AdaCarsList(Context context) {
        // One request queue and one bitmap cache are created per adapter and shared by all rows it
        // binds.
        mImageLoader = new ImageLoader(Volley.newRequestQueue(context), new BitmapLruCache());
    }

    /**
     * Only replaces the array reference; the list is not refreshed until the caller notifies the
     * adapter, and it must be set before the RecyclerView asks for the item count.
     */
    public void setDataSet(JSONArray dataSet) {
        mDataset = dataSet;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.act_carslist_itemview, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        try {
            JSONObject object = (JSONObject) mDataset.get(position);
            holder.setItemView(object, mImageLoader);
        } catch (JSONException e) {
            e.printStackTrace();
            CustomLog.error(LOG_TAG, "JSONException ***");
        }
    }

    @Override
    public int getItemCount() {
        // The row count is the array length, and each row is bound to the object at the same
        // index.
        return mDataset.length();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvCarBrand;
        TextView tvIsAuto;
        TextView tvRentPrice;
        NetworkImageView imgView;

        public ViewHolder(View view) {
            super(view);
            tvCarBrand = (TextView) view.findViewById(R.id.act_carlist_itemview_carbrand);
            tvIsAuto = (TextView) view.findViewById(R.id.act_carlist_itemview_isauto);
            tvRentPrice = (TextView) view.findViewById(R.id.act_carlist_itemview_rentprice);
            imgView = (NetworkImageView) view.findViewById(R.id.act_carlist_itemview_carthumb);

            // Reports the holder's current position, so a tap maps to the row as it stands now
            // rather than to the row at bind time; it does nothing while no listener is set.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null) {
                        mListener.onItemClick(getPosition());
                    }
                }
            });
        }

        public void setItemView(JSONObject object, ImageLoader imageLoader) {
            String carBrand = CustomHandleJson.getJsonString(object, "brand", LOG_TAG);
            String isAuto = CustomHandleJson.getJsonString(object, "gearbox", LOG_TAG);
            // The price is shown with a per-day suffix; for example, price_day "200" displays as
            // "200￥/天".
            String rentPrice = CustomHandleJson.getJsonString(object, "price_day", LOG_TAG) + "￥/天";
            JSONObject cover = CustomHandleJson.getJsonObject(object, "cover", LOG_TAG);
            // The thumbnail URL is the site host followed by the relative path in cover.list_pic.
            String imageUrl = "http://www.rental-app.example" + CustomHandleJson.getJsonString(cover, "list_pic", LOG_TAG);
            tvCarBrand.setText(carBrand);
            tvIsAuto.setText("手动档");
            // Only a gearbox value of exactly "1" shows automatic; any other value, including an
            // empty one, keeps the manual label set just above.
            if (isAuto.equals("1")) {
                tvIsAuto.setText("自动档");
            }
            tvRentPrice.setText(rentPrice);
            imgView.setImageUrl(imageUrl, imageLoader);
        }
    }
}
