/*
 * Adapter that shows an owner's orders in a list, one row per JSON order object. Callers fill it
 * with addDataListToLast and empty it with removeAllItems, then call notifyDataSetChanged
 * themselves, since neither method does. getView inflates a row or reuses one, keeping its child
 * views in a ViewHolder tag. It fills each row from the order's cover picture, brand, start and
 * stop timestamps and numeric status flag, and OrderStatusMap turns the flag into display text.
 * Thumbnails load through a Volley ImageLoader backed by a BitmapLruCache, built once per adapter.
 */
package order.owner;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cyralin.base2.R;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import order.OrderStatusMap;

import org.json.JSONObject;

import util.BitmapLruCache;
import util.CalendarUtil;
import util.CustomHandleJson;

public class AdaOwnerOrderList extends BaseAdapter{
    private String LOG_TAG = AdaOwnerOrderList.class.getName();
    private LayoutInflater mLayoutInflater;
    private List<JSONObject> mOrderItemList;
    private Context mContext;

    HashMap<Integer,View> mViewHashMap = new HashMap<Integer, View>();
    private OrderStatusMap mOrderStatusMap; //订单状态对应实例

    private RequestQueue mRequestQueue;
    private ImageLoader mImageLoader;

    public AdaOwnerOrderList(Context context) {
        mLayoutInflater = LayoutInflater.from(context);
        mContext = context;
        mOrderStatusMap = new OrderStatusMap();

        mOrderItemList = new ArrayList<>();

        // One request queue and image cache per adapter instance, shared by every row, so a
        // repeated thumbnail can be served from the cache instead of being downloaded again.
        mRequestQueue = Volley.newRequestQueue(mContext);
        mImageLoader = new ImageLoader(mRequestQueue,new BitmapLruCache());
    }

    public void addDataListToLast(ArrayList<JSONObject> items){
        // Appends in the order given with no duplicate check, so adding the same page twice shows
        // those orders twice.
        mOrderItemList.addAll(items);
    }

    public void removeAllItems(){
        mOrderItemList.clear();
    }

    @Override
    public int getCount() {
        return mOrderItemList.size();
    }

    @Override
    public Object getItem(int position) {
        return mOrderItemList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids change after removeAllItems and a reload.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        JSONObject jsonObject = mOrderItemList.get(position);
        // A null convertView means no recycled row is available, so a new one is inflated and its
        // lookups are cached in the tag. Otherwise the holder is reused, so every field below must
        // be overwritten or the row would keep a previous order's data.
        if(convertView == null){
            viewHolder = new ViewHolder();
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_renterowner_info,null);
            viewHolder.img_car = (NetworkImageView)convertView.findViewById(R.id.order_owner_carthumb);
            viewHolder.tv_car_brand = (TextView)convertView.findViewById(R.id.order_owner_carbrand);
            viewHolder.tv_start_time = (TextView)convertView.findViewById(R.id.order_owner_starttime);
            viewHolder.tv_end_time = (TextView)convertView.findViewById(R.id.order_owner_endtime);
            viewHolder.tv_status = (TextView)convertView.findViewById(R.id.order_owner_status);

            convertView.setTag(viewHolder);
        }
        else{
            viewHolder = (ViewHolder)convertView.getTag();
        }

        JSONObject jsonCover = CustomHandleJson.getJsonObject(jsonObject,"cover",LOG_TAG);
        String thumb_str = CustomHandleJson.getJsonString(jsonCover,"list_pic",LOG_TAG);
        // list_pic is appended directly to the fixed host, which has no trailing slash, so the
        // path is expected to begin with one.
        String img_url = "http://www.rental-service.example" + thumb_str;
        viewHolder.img_car.setImageUrl(img_url,mImageLoader);
        viewHolder.img_car.setDefaultImageResId(R.mipmap.car_owner_defaultcar);

        String car_brand_str = CustomHandleJson.getJsonString(jsonObject,"brand",LOG_TAG);
        viewHolder.tv_car_brand.setText(car_brand_str);

        String start_timeStr = CustomHandleJson.getJsonString(jsonObject,"start_time",LOG_TAG);
        String stop_timeStr = CustomHandleJson.getJsonString(jsonObject,"stop_time",LOG_TAG);
        // start_time and stop_time arrive as strings and must hold plain decimal longs; anything
        // else makes parseLong throw NumberFormatException out of getView.
        long starttime = Long.parseLong(start_timeStr);
        long endtime = Long.parseLong(stop_timeStr);
        String start_str = CalendarUtil.getTimeStrFromTimestamp(starttime);
        String end_str = CalendarUtil.getTimeStrFromTimestamp(endtime);
        viewHolder.tv_start_time.setText("取车时间:" + start_str);
        viewHolder.tv_end_time.setText("还车时间:" + end_str);

        String statusIdStr = CustomHandleJson.getJsonString(jsonObject,"flag",LOG_TAG);
        // flag is parsed the same way, and its integer value is the key for the status label in
        // OrderStatusMap.
        int statusId = Integer.parseInt(statusIdStr);
        String statusStr = mOrderStatusMap.getStatusString(statusId);
        viewHolder.tv_status.setText(statusStr);

        return convertView;
    }

    private static class ViewHolder{
        NetworkImageView img_car;
        TextView tv_car_brand;
        TextView tv_start_time; //取车时间
        TextView tv_end_time; //还车时间
        TextView tv_status;
    }
}
