/*
 * Feeds a grid of photo URLs, one Volley NetworkImageView per cell, loaded through an ImageLoader
 * with a BitmapLruCache. The item "last_pic_flag" is drawn as the add-photo icon and not as a
 * photo. Items can only be appended or cleared, and callers must call notifyDataSetChanged
 * afterwards.
 */
package order.renter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import cyralin.base2.R;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.List;

import util.BitmapLruCache;

public class AdaPhotoItem extends BaseAdapter {
	private String LOG_TAG = "AdapterPhotoItem";

    private Context mContext;
    private List<String> mItemList;

	//图片加载类功能
	private RequestQueue mRequestQueue;
	private ImageLoader mImageLoader;

	public AdaPhotoItem(Context context) {
		super();
        mItemList = new ArrayList<String>();
		mContext = context;
        // Each adapter instance creates its own Volley request queue.
        mRequestQueue = Volley.newRequestQueue(mContext);
        mImageLoader = new ImageLoader(mRequestQueue, new BitmapLruCache());
	}

    public void addDataList(ArrayList<String> aList){

        mItemList.addAll(aList);
    }

	public void removeAllItem(){

        mItemList.clear();
	}
	
	@Override
	public int getCount() {
		return mItemList.size();
	}

	@Override
	public Object getItem(int position) {
		return mItemList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView,
			ViewGroup parent) {

		ViewHolder viewHolder;

		// Inflates only when the grid offers no recycled view; a recycled view already carries its
		// ViewHolder as its tag.
		if (null == convertView) {
			viewHolder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.photo_insure_item, null);

            viewHolder.img_car  = (NetworkImageView) convertView.findViewById(R.id.photo_insure_item);
	        convertView.setTag(viewHolder);
		} else {

			viewHolder = (ViewHolder) convertView.getTag();
		}

        // Both the URL and the default image are set on every bind, because a recycled view may
        // still hold an earlier cell's values.
        viewHolder.img_car.setImageUrl(mItemList.get(position), mImageLoader);
        viewHolder.img_car.setDefaultImageResId(R.mipmap.car_owner_defaultcar);

        // For the sentinel cell, the URL set above is replaced and the default image becomes the
        // add icon.
        if(mItemList.get(position).equals("last_pic_flag")) {
            viewHolder.img_car.setImageUrl("http://www.app-server.example/", mImageLoader);
            viewHolder.img_car.setDefaultImageResId(R.mipmap.photo_add);

        }
        return convertView;
	}

	private static class ViewHolder {
        NetworkImageView img_car;

	}
}
