/*
 * Shows a car owner's vehicles in an Android list view. Callers fill it with addDataList or empty
 * it with removeAllItem, and getView turns each ItemOwnerCar into one row, mapping coded fields to
 * Chinese labels and loading the cover picture over the network. The constructor builds one Volley
 * request queue and one ImageLoader, backed by a BitmapLruCache, that every row shares; stop()
 * halts that queue when the owning screen is destroyed. Neither data method notifies the list, so
 * the caller must call notifyDataSetChanged afterwards.
 */
package dranorio;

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

import dranorio.util.ItemOwnerCar;

import util.BitmapLruCache;

/**
 * 车辆列表适配类
 */
public class AdaOwnerCarsList extends BaseAdapter {
    private String LOG_TAG = "AdapterOwnerCarsList";
    /**
     * Backing list for getCount, getItem and getView; positions index straight into it.
     */
    private List<ItemOwnerCar> mCarsItemList;
    private LayoutInflater mLayoutInflater;
    // 定义Context
    private Context mContext;
    private RequestQueue mRequestQueue;
    /**
     * Shared by all rows, so a cover already in the LRU cache is not fetched again when a row is
     * recycled.
     */
    private ImageLoader mImageLoader;
    // 定义Map来缓存
    HashMap<Integer, View> mViewHashMap = new HashMap<>();

    // 定义构造函数，在对象生成的时候给mContext赋值
    public AdaOwnerCarsList(Context context) {
        this.mLayoutInflater = LayoutInflater.from(context);
        this.mCarsItemList = new ArrayList<>();
        this.mContext = context;
        mRequestQueue = Volley.newRequestQueue(context);
        mImageLoader = new ImageLoader(mRequestQueue, new BitmapLruCache());
    }

    // 添加数据列表
    public void addDataList(ArrayList<ItemOwnerCar> aList) {
        // Appends rather than replaces; to show a fresh list, call removeAllItem first, or the old
        // rows stay in front.
        mCarsItemList.addAll(aList);
    }

    public void removeAllItem() {
        mCarsItemList.clear();
    }

    // 停止图片请求队列，在持有适配器的界面销毁时调用
    public void stop() {
        // After this, pending and new image requests are not served, so call it only when the list
        // will not be shown again.
        mRequestQueue.stop();
    }

    // 获取长度
    public int getCount() {
        return this.mCarsItemList.size();
    }

    // 根据position返回相关联的item
    public Object getItem(int position) {
        return this.mCarsItemList.get(position);
    }

    // 获取item的id
    public long getItemId(int position) {
        // The id is just the position, so it changes when the data is cleared and refilled.
        return position;
    }

    public View getView(final int position, View view, ViewGroup vg) {
        ViewHolder vh;
        //找缓存问题，如果有就取缓存，没有就实例化
        if (view == null) {
            vh = new ViewHolder();
            // 将布局资源实体化
            view = LayoutInflater.from(mContext).inflate(R.layout.item_owner_car_view, null);
            vh.img_car = (NetworkImageView) view.findViewById(R.id.owner_car_item_thumbnail);
            vh.tv_car_brand = (TextView) view.findViewById(R.id.owner_car_item_brand);
            vh.tv_is_auto = (TextView) view.findViewById(R.id.owner_iscar_item_auto);
            vh.tv_car_number = (TextView) view.findViewById(R.id.owner_car_item_number);
            vh.tv_price = (TextView) view.findViewById(R.id.owner_item_price);
            vh.tv_status = (TextView) view.findViewById(R.id.owner_item_state);
            vh.tv_car_address = (TextView) view.findViewById(R.id.owner_car_address);
            //为view设置标签
            view.setTag(vh);
        } else {
            vh = (ViewHolder) view.getTag();
        }
        // 设置资源的值
        String is_auto;
        // Only the exact string "1" counts as automatic; any other value, such as "0" or "", shows
        // manual.
        if (mCarsItemList.get(position).getIs_auto().equals("1")) {
            is_auto = "自动档";
        } else {
            is_auto = "手动档";
        }
        String auth_str;
        String car_number;
        // Approval wins over the status code: authstatus "1" shows approved even if status is
        // "31"; otherwise status "31" shows under review, and anything else shows incomplete.
        if (mCarsItemList.get(position).getAuthstatus().equals("1")) {
            auth_str = "审核成功";
        } else if (mCarsItemList.get(position).getStatus().equals("31")) {
            auth_str = "审核中";
        } else {
            auth_str = "资料不完整";
        }
        // Plate text is the three parts joined with no separator, e.g. province, letter and
        // number.
        car_number = mCarsItemList.get(position).getLicence_pro() + mCarsItemList.get(position).getLicence_code() + mCarsItemList.get(position).getLicence_number();
        vh.img_car.setImageUrl(mCarsItemList.get(position).getCover_list(), mImageLoader);
        vh.img_car.setDefaultImageResId(R.mipmap.car_owner_defaultcar);
        vh.tv_car_brand.setText(mCarsItemList.get(position).getBrand());
        vh.tv_is_auto.setText(is_auto);
        // The day price is shown as given, followed by the per-day suffix.
        vh.tv_price.setText(mCarsItemList.get(position).getPrice_day() + "/天");
        vh.tv_status.setText(auth_str);
        vh.tv_car_number.setText(car_number);
        vh.tv_car_address.setText(mCarsItemList.get(position).getFormattedAddress());
        return view;
    }

    //内部类，负责为相应的item布局
    private static class ViewHolder {
        NetworkImageView img_car;
        TextView tv_car_brand;
        TextView tv_is_auto;
        TextView tv_car_number;
        TextView tv_price;
        TextView tv_status;
        TextView tv_car_address;
    }
}
