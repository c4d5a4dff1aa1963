/*
 * Binds coupon JSON objects to RecyclerView rows, where each array element's title, description
 * and exp_date fields fill three text views. The data set must be set before the adapter is
 * attached, because getItemCount reads mDataset directly. Row clicks go to a listener held in a
 * static field.
 */
package other;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cyralin.base2.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import util.CalendarUtil;
import util.CustomHandleJson;
import util.CustomLog;

public class AdaCouponList extends  RecyclerView.Adapter<AdaCouponList.ViewHolder> {
    private static final String LOG_TAG = AdaCouponList.class.getName();
    private static boolean mFlag = true;
    private JSONArray mDataset;
    /**
     * Because the field is static, one listener is shared by every adapter instance, and setting
     * it on one replaces it for all.
     */
    private static ItemClickListener mListener;

    public static class ViewHolder extends RecyclerView.ViewHolder {
        private TextView type;
        private TextView detail;
        private TextView validDate;

        public ViewHolder(View view) {
            super(view);
            type = (TextView) view.findViewById(R.id.act_coupon_type);
            detail = (TextView) view.findViewById(R.id.act_coupon_detail);
            validDate = (TextView) view.findViewById(R.id.act_coupon_validdate);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With no listener set, as in ActCouponList, clicks do nothing.
                    if (mListener != null) {
                        mListener.onItemClick(getPosition());
                    }
                }
            });
        }

        public void setItemView(JSONObject obj) {
            String title, description, expDate;
            title = CustomHandleJson.getJsonString(obj, "title", LOG_TAG);
            description = CustomHandleJson.getJsonString(obj, "description", LOG_TAG);
            expDate = CustomHandleJson.getJsonString(obj, "exp_date", LOG_TAG);
            // exp_date must be a numeric timestamp; a non-numeric value throws
            // NumberFormatException, which the JSONException catch in onBindViewHolder does not
            // handle.
            expDate = CalendarUtil.getTimeStrFromTimestamp(Long.parseLong(expDate));
            type.setText("优惠类型：" + title);
            detail.setText("详情：" + description);
            validDate.setText("有效期截止到：" + expDate);
        }
    }

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public void setItemClickListener(ItemClickListener listener) {
        mListener = listener;
    }

    public void setDataSet(JSONArray array) {
        // The array is kept by reference, and the caller calls notifyDataSetChanged afterwards.
        mDataset = array;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.act_couponlist_itemview,
                parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        try {
            // The position indexes the array directly, and each element must be a JSONObject or
            // the cast fails.
            JSONObject obj = (JSONObject) mDataset.get(position);
            viewHolder.setItemView(obj);
        } catch (JSONException e) {
            e.printStackTrace();
            CustomLog.error(LOG_TAG, "JSONException ***");
        }
    }

    @Override
    public int getItemCount() {
        // The row count is simply the array length, for example 3 coupons give 3 rows.
        return mDataset.length();
    }
}
