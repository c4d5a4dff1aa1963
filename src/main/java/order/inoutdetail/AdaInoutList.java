/*
 * Backs the records ListView with a list of JSONObjects, one row each. The owner fills it with
 * removeAllItem, then addAll, then notifyDataSetChanged. getView shows each record's amount, its
 * create_time as text, a settled or unsettled label from status, and its note, and caches the
 * row's TextViews in a ViewHolder.
 */
package order.inoutdetail;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cyralin.base2.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import util.CalendarUtil;
import util.CustomHandleJson;

public class AdaInoutList extends BaseAdapter {
	private LayoutInflater mLayoutInflater;
	private String LOG_TAG = AdaInoutList.class.getName();

	private List<JSONObject> mInOutDetailList;
	private Context mContext;

	public AdaInoutList(Context context) {
		mLayoutInflater = LayoutInflater.from(context);
		mContext = context;
		mInOutDetailList = new ArrayList<JSONObject>();
	}

	/**
	 * Appends to the held list; callers clear first and must call notifyDataSetChanged for the
	 * list to redraw.
	 */
	public void addAll(ArrayList<JSONObject> aList) {
		mInOutDetailList.addAll(aList);
	}

	@Override
	public int getCount() {
		return mInOutDetailList.size();
	}

	@Override
	public Object getItem(int position) {
		return mInOutDetailList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are just positions, so they are not stable across a reload.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		// A row view is inflated only when none is recycled; its TextViews are found once and kept
		// in the tag for reuse.
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.item_inout_view, null);

			viewHolder.amout = (TextView) convertView
					.findViewById(R.id.inout_amout);
			viewHolder.create_time = (TextView) convertView
					.findViewById(R.id.inout_create_time);
			viewHolder.status = (TextView) convertView
					.findViewById(R.id.inout_status);
			viewHolder.describe = (TextView) convertView
					.findViewById(R.id.inout_describe);

			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		String s_amout = CustomHandleJson.getJsonString(
				mInOutDetailList.get(position), "amount", LOG_TAG);
		viewHolder.amout.setText(s_amout + " 元");

		String create_time = CustomHandleJson.getJsonString(
				mInOutDetailList.get(position), "create_time", LOG_TAG);
		// create_time must be a numeric string; it is parsed as a long and turned into text by
		// CalendarUtil.
		viewHolder.create_time.setText(CalendarUtil
				.getTimeStrFromTimestamp(Long.parseLong(create_time)));

		CustomHandleJson.getJsonString(
				mInOutDetailList.get(position), "type", LOG_TAG);
		String status = CustomHandleJson.getJsonString(
				mInOutDetailList.get(position), "status", LOG_TAG);
		String oper_note = CustomHandleJson.getJsonString(
				mInOutDetailList.get(position), "note", LOG_TAG);
		// Only the exact string "0" shows as unsettled; every other status value shows as settled.
		if (status.equals("0")) {
			viewHolder.status.setText("系统未结算");
		} else {
			viewHolder.status.setText("系统已结算");
		}

		viewHolder.describe.setText(oper_note);

		return convertView;
	}

	public void removeAllItem() {
		mInOutDetailList.clear();
	}

	private static class ViewHolder {
		TextView amout;
		TextView create_time;
		TextView status;
		TextView describe;
	}

}
