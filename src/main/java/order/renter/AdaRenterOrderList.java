/*
 * Fills an order list with one row per order JSON object: a cover thumbnail, the brand, pick-up
 * and return times, and a status label that OrderStatusMap gives for the numeric flag. Rows are
 * only appended or cleared, and callers must call notifyDataSetChanged afterwards.
 */
package order.renter;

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
import java.util.List;

import order.OrderStatusMap;

import org.json.JSONObject;

import util.BitmapLruCache;
import util.CalendarUtil;
import util.CustomHandleJson;

/**
 * 订单ListView的适配器
 *
 */
public class AdaRenterOrderList extends BaseAdapter{

    private String LOG_TAG = AdaRenterOrderList.class.getName();
    private Context mContext;
    private OrderStatusMap mOrderStatusMap;
    private List<JSONObject> mOrderItemList;
    private RequestQueue mRequestQueue;
    private ImageLoader mImageLoader;

    public AdaRenterOrderList(Context context) {
        super();
        mContext = context;
        mOrderStatusMap = new OrderStatusMap();
        mOrderItemList = new ArrayList<JSONObject>();
        // Each adapter instance creates its own Volley queue and its own image cache.
        mRequestQueue = Volley.newRequestQueue(mContext);

        mImageLoader = new ImageLoader(mRequestQueue, new BitmapLruCache());

    }

    /**
     * Appends after the existing rows in the order given, with no check for duplicates.
     */
    public void addDataListToLast(ArrayList<JSONObject> aList){

        mOrderItemList.addAll(aList);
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
        return position;
    }

    @Override
    public View getView(final int position, View convertView,
                        ViewGroup parent) {

        ViewHolder viewHolder;
        JSONObject jsonObject = mOrderItemList.get(position);

        if (null == convertView) {
            viewHolder = new ViewHolder();
            convertView = LayoutInflater.from(mContext).inflate(
                    R.layout.item_renterorder_info,
                    null);
            viewHolder.img_car  = (NetworkImageView) convertView.findViewById(R.id.order_renter_carthumb);
            viewHolder.tv_car_brand  = (TextView)       convertView.findViewById(R.id.order_renter_carbrand);
            viewHolder.tv_start_time  =(TextView)       convertView.findViewById(R.id.order_renter_starttime);
            viewHolder.tv_end_time  =(TextView)         convertView.findViewById(R.id.order_renter_endtime);
            viewHolder.tv_status  =(TextView)           convertView.findViewById(R.id.order_renter_status);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // The cover object's list_pic path is relative, so it is joined to the server host:
        // "/x.jpg" becomes host + "/x.jpg".
        JSONObject object = CustomHandleJson.getJsonObject(jsonObject, "cover", LOG_TAG);
        String img_url = CustomHandleJson.getJsonString(object, "list_pic", LOG_TAG);

        img_url = "http://www.app-server.example"+img_url;
        viewHolder.img_car.setImageUrl(img_url, mImageLoader);
        viewHolder.img_car.setDefaultImageResId(R.mipmap.car_owner_defaultcar);

        viewHolder.tv_car_brand.setText(CustomHandleJson.getJsonString(jsonObject, "brand", LOG_TAG));

        // start_time and stop_time must be whole-number strings; any other text makes
        // Long.parseLong throw NumberFormatException out of getView. The numbers are passed
        // unchanged to CalendarUtil for formatting.
        long starttime = Long.parseLong(CustomHandleJson.getJsonString(jsonObject, "start_time", LOG_TAG));
        long endtime = Long.parseLong(CustomHandleJson.getJsonString(jsonObject, "stop_time", LOG_TAG));
        String start_str = CalendarUtil.getTimeStrFromTimestamp(starttime);
        String end_str = CalendarUtil.getTimeStrFromTimestamp(endtime);
        viewHolder.tv_start_time.setText("取车时间:"+start_str);
        viewHolder.tv_end_time.setText("还车时间:"+end_str);

        // flag must also be an integer string; it is parsed and turned into a display label by
        // OrderStatusMap.
        int flag = Integer.parseInt(CustomHandleJson.getJsonString(jsonObject, "flag", LOG_TAG));
        String flag_str = mOrderStatusMap.getStatusString(flag);

        viewHolder.tv_status.setText(flag_str);

        return convertView;
    }

    /**
     * Holds the row's child views so that binding a recycled row skips the findViewById lookups.
     */
    private static class ViewHolder {
        NetworkImageView img_car;
        TextView tv_car_brand;
        TextView tv_start_time;
        TextView tv_end_time;
        TextView tv_status;
    }
}
