/*
 * A ListView adapter in which each row shows one month: a "year年month月" header and a ViewFlipper
 * holding a seven-column grid driven by that month's AdapterSetRentableTime. Tapping a grid cell
 * inside the shown month, when its date is not before today, toggles that cell's selection flag in
 * the month adapter and paints the cell. It also adds or removes the cell's "yyyy-M-d" string in
 * the selected-days list given to the constructor. That list is stored, not copied, so the caller
 * sees every change.
 */
package calender;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import cyralin.base2.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import util.CalendarUtil;
import util.CompareUtil;

public class AdapterLvSetRentableTime extends BaseAdapter
{
  private String LOG_TAG = AdapterLvSetRentableTime.class.getName();

	/**
	 * Every month's grid adds to and removes from this one list, so it holds the picks from all
	 * rows.
	 */
	private ArrayList<String> mSelectedDaysList;

	@SuppressWarnings("unused")
	private Context mContext;
	
	private LayoutInflater mLayoutInflater;

	/**
	 * One entry per row, indexed by row position in getCount, getItem and getView.
	 */
	private List<CalendarItemRentableTime> mCalendarItemList ;
	
	//构造函数，adapter显示的数据
	public AdapterLvSetRentableTime(Context context, List<CalendarItemRentableTime> itemList, ArrayList<String> arrayList)
	{
		mLayoutInflater = LayoutInflater.from(context);
		mCalendarItemList = itemList;
		mSelectedDaysList = arrayList;
		mContext = context;
	}
	//ListView Item的个数
	@Override
	public int getCount() {
		return mCalendarItemList.size();
	}

	@Override
	public Object getItem(int position) {
		return mCalendarItemList.get(position);
	}

	//设置Item Id
	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		
		// A row is built only when the view passed in is not this row's own (tagged with its item).
		// This row's own view is returned as it is, keeping the days tapped in its grid.
		CalendarItemRentableTime t_item = mCalendarItemList.get(position);
		if( convertView == null || convertView.getTag() != t_item)
		{
			// Only TYPE_CALENDAR rows are built here; for any other type, convertView is returned
			// as it was passed in.
			switch (t_item.getItemType())
			{
				case CalendarItemRentableTime.TYPE_CALENDAR:
					convertView = mLayoutInflater.inflate(R.layout.item_rentable_list, null);
					TextView t_textView=(TextView)convertView.findViewById(R.id.tv_current_month_rentable);
					ViewFlipper t_viewFlipper = (ViewFlipper) convertView.findViewById(R.id.flipper_month_rentable);
					AdapterSetRentableTime t_adapter = t_item.getAdapter();
			
					// A new grid and a new click listener are made each time a row is built, and
					// the listener is bound to this row's month adapter.
					CalendarGridView t_gridView = getGridView(t_adapter);
				
					t_gridView.setAdapter(t_adapter);
					

					// Emptying the flipper first leaves it holding only the new grid.
					t_viewFlipper.removeAllViews();
					t_viewFlipper.addView(t_gridView);
					
					addTextToTopTextView(t_textView, t_adapter);
					// The tag lets the check above recognise this row's own view when the list
					// hands it back.
					convertView.setTag(t_item);
					break;
				default: break;
			}
		}
		
		return convertView;
	}
	
	/**
	 * The header joins the shown year, 年, the shown month, 月 and a tab; shown month "3" gives
	 * "…年3月\t".
	 */
	public void addTextToTopTextView(TextView view, AdapterSetRentableTime setAdapter) {
		StringBuffer textDate = new StringBuffer();
		textDate.append(setAdapter.getShowYear()).append("年").append(setAdapter.getShowMonth()).append("月").append("\t");
		view.setText(textDate);
	}
	
	private CalendarGridView getGridView(final AdapterSetRentableTime setAdapter) {
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
		CalendarGridView gridView = new CalendarGridView(mContext);
		// Seven columns match the month adapter's 42 cells, so each row of the grid is one week.
		gridView.setNumColumns(7);
		gridView.setColumnWidth(40);
		gridView.setGravity(Gravity.CENTER_VERTICAL);
		// With a transparent selector, the press highlight does not cover the colours painted on
		// tap.
		gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		gridView.setVerticalSpacing(1);
		gridView.setHorizontalSpacing(1);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			/**
			 * 点击后变色，本处无SharedPreference存储
			 */
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				int startPosition = setAdapter.getStartPositon();
				int endPosition = setAdapter.getEndPosition();
				Date t_date = setAdapter.getClickDate(position);
				// "yyyy-M-d" has no zero padding, which matches the year-month-day key the month
				// adapter builds in getView. Day 5 of month 3 therefore ends in "-3-5" in both
				// places.
				SimpleDateFormat formatter = new SimpleDateFormat("yyyy-M-d");
		        String t_date_str = formatter.format(t_date);
				// Only cells from the start position up to the end position, which is exclusive, can
				// toggle, and only if their date is not before the current date.
				if ((startPosition <= position) && (position < endPosition) && !(CompareUtil.isDate1BeforeDate2(t_date, CalendarUtil.getCurrentDate())))
				{  
					//加入列表中，若列表中已经有，则去除
					boolean t_bool = setAdapter.getIsSelected(position);
					Drawable t_drawable;
					// A selected cell turns white, loses its flag and its string; an unselected
					// one turns red (255, 0, 51), gains its flag and its string is added.
					if(true == t_bool)
					{
						t_drawable = new ColorDrawable(Color.rgb(255, 255, 255));
						setAdapter.setIsSelected(position, false);
						AdapterLvSetRentableTime.this.mSelectedDaysList.remove(t_date_str);
					}
					else
					{
						t_drawable = new ColorDrawable(Color.rgb(255, 0, 51));
						setAdapter.setIsSelected(position, true);
						AdapterLvSetRentableTime.this.mSelectedDaysList.add(t_date_str); 
					}
					// Only the tapped cell's view is repainted; the grid adapter is not told to
					// refresh.
					view.setBackgroundDrawable(t_drawable);
				}
			}
		});
		gridView.setLayoutParams(params);
		return gridView;
	}
	
}
