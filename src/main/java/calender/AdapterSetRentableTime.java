/*
 * An adapter for a 42-cell month grid. The constructor moves a base year and month by a jump in
 * months and years, then getAllDaysOfOneMonth fills each ItemDayInfo cell. Each cell gets a
 * "day.lunar" string and a Date, covering the last days of the month before, the shown month and
 * the first days of the next. getView greys out cells outside the month and past days, paints red
 * the listed rentable days after today, and highlights today. The selection flags in the cells are
 * read and toggled by the list adapter's click handler, which uses getStartPositon and
 * getEndPosition to limit taps to the shown month.
 */
package calender;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cyralin.base2.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import util.CalendarUtil;
import util.CompareUtil;

public class AdapterSetRentableTime extends BaseAdapter {
	
	private static final String LOG_TAG = AdapterSetRentableTime.class.getName();
	
	/**
	 * Six rows of seven cells.
	 */
	private static final int GRIDVIEW_ITEM_COUNT = 42; // gridview显示日历的Item总数

	private int mDaysCountOfMonth = 0; // 当前月份中有多少天

	/**
	 * Also the number of leading cells before day 1, so it is the position of day 1 in the grid.
	 */
	private int mDayOfWeek = 0; // 当前月份的1号是星期几

	private int mDaysCountOfPreMonth = 0; // 当前月份上一个月时共有多少天

	@SuppressWarnings("unused")
	private String mSysDate = ""; // 当前系统日期

	private String mSys_year = ""; // 系统日期"年"

	private String mSys_month = ""; // 系统日期"月"

	private String mSys_day = ""; // 系统日期"日"

	private ItemDayInfo[] mDayItemArr; // dayItem内容数组

	private CalendarUtil mCalendarUtil = null;

	private CalendarLunar mLunarCalendar = null; // Calendar农历日历实例化

	private int mCurrentYear;

	private int mCurrentMonth;

	/**
	 * -1 means today is not in the shown month.
	 */
	private int mCurrentDayFlag = -1; // 本月的几号(用于改变"今天"的背景色)

	private String mShowYear = ""; // 日历Activity标题上显示的日历年份

	private String mShowMonth = ""; // 日历Activity标题上显示的日历月份

	private String mAnimalsYear = ""; // 日历Activity标题上显示的日历生肖年份

	private String mLeapMonth = ""; // 日历Activity标题上显示的日历闰月

	private String mCyclical = ""; // 日历Activity标题上显示的日历干支
	
	private Date mCurrentDate;
	
	/**
	 * Date strings in "yyyy-M-d" form; getView matches each in-month cell's shown year-month-day
	 * against them.
	 */
	private ArrayList<String> mRentableDayArrList;
	
	private Context mContext;
	
	/**
	 * <构造函数，初始化>
	 */
	public AdapterSetRentableTime()
	{
		// Today's date is split into unpadded parts so they compare equal to String.valueOf of
		// ints in setEveryDayToArray.
		mCurrentDate = CalendarUtil.getCurrentDate();
		SimpleDateFormat t_dateFormat = new SimpleDateFormat("yyyy-M-d");
		mSysDate = t_dateFormat.format(mCurrentDate); 
		
		mSys_year = mSysDate.split("-")[0];
		mSys_month = mSysDate.split("-")[1]; 
		mSys_day = mSysDate.split("-")[2];
		
		// The cells are made once here and refilled in place later; refilling never touches their
		// selection flags.
		mDayItemArr = new ItemDayInfo[GRIDVIEW_ITEM_COUNT];
		for (int temp = 0; temp < mDayItemArr.length; temp++)
		{
			mDayItemArr[temp] = new ItemDayInfo();
			mDayItemArr[temp].setIsSelected(false);
		}
	}
	
	public AdapterSetRentableTime(Context context, Resources rs, ArrayList<String> dayArrList, int jumpMonth, int jumpYear, int year_c, int month_c, int day_c) {
		// this() runs first so the cell array and today's parts exist; the two calendar helpers
		// are set before getAllDaysOfOneMonth uses them.
		this();
		mContext = context;
		mRentableDayArrList = dayArrList;
		mCurrentYear = year_c;
		mCurrentMonth = month_c;
		mCalendarUtil = new CalendarUtil();
		mLunarCalendar = new CalendarLunar();
		int t_stepYear = year_c + jumpYear; // 滑动 跳转当前年份
		int t_stepMonth = month_c + jumpMonth; // 滑动 跳转当前月份

		// Forward example: month 11 plus 3 gives 14; 14 % 12 = 2, so the result is month 2 of
		// year_c + 1. Month 12 plus 0 gives 12, a multiple of 12, so the result stays December of
		// year_c.
		if (t_stepMonth > 0)
		{ // 往下一个月滑动
			if (t_stepMonth % 12 == 0)
			{ // 跳转至整数年 (即12月的下一个月 1月)
				t_stepYear = year_c + t_stepMonth / 12 - 1;
				t_stepMonth = 12;
			} 
			else
			{ // 跳转至年内 (即2月的下一个月 3月)
				t_stepYear = year_c + t_stepMonth / 12;
				t_stepMonth = t_stepMonth % 12; // 矫正月份为 1～12月的年内月份
			}
		} 
		else
		{	 // 往上一个月滑动
			// Java / and % truncate toward zero. January plus -1 gives 0: year year_c - 1, month 0
			// + 12 = 12. January plus -14 gives -13: year year_c - 2, month -1 + 12 = 11.
			t_stepYear = year_c - 1 + t_stepMonth / 12; 
			t_stepMonth = t_stepMonth % 12 + 12;
			if (t_stepMonth % 12 == 0)
			{ 
			} 
		}

		String t_currentYear = String.valueOf(t_stepYear); // 得到跳转到的年份
		String t_currentMonth = String.valueOf(t_stepMonth); // 得到跳转到的月份
		String t_currentDay = String.valueOf(day_c); // 得到当前日期是哪天
		getAllDaysOfOneMonth(Integer.parseInt(t_currentYear), Integer.parseInt(t_currentMonth));
	}

	public int getCount() {
		return mDayItemArr.length;
	}

	/**
	 * Returns the position itself, not the cell; use getClickDate or getDateByClickItem for cell
	 * data.
	 */
	public Object getItem(int item) {
		return item;
	}

	public long getItemId(int id) {
		return id;
	}

	// 创建每一个item
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Inflates only when no view is passed for reuse; a reused view keeps whatever
			// background it had.
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_calendar_grid, null);
		}
		TextView textView = (TextView) convertView.findViewById(R.id.tvtext);
		
		// The cell string is "day.lunar", so the text before the first literal dot is the day
		// number, e.g. "5.…" gives "5".
		String t_dayStr = mDayItemArr[position].getDayStr().split("\\.")[0];
		// Built with the shown year and month even for cells of the months beside it; the position
		// test below limits matches to in-month cells.
		String t_current_date_str = mShowYear+"-"+mShowMonth+"-"+t_dayStr;
		SpannableString t_spanStr = new SpannableString(t_dayStr);

		t_spanStr.setSpan(new StyleSpan(Typeface.BOLD), 0, t_dayStr.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		t_spanStr.setSpan(new RelativeSizeSpan(1.2f), 0, t_dayStr.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		textView.setText(t_spanStr); 
		// Grey by default; in-month cells turn black, then any cell dated before today turns grey
		// again.
		textView.setTextColor(Color.GRAY);	
		if (position < mDaysCountOfMonth + mDayOfWeek
				&& position >= mDayOfWeek) {
			textView.setTextColor(Color.BLACK);
			if (position % 7 == 0 || position % 7 == 6) {
			}
		}
		
		if(CompareUtil.isDate1BeforeDate2(mDayItemArr[position].getDate(), mCurrentDate))
		{
			textView.setTextColor(Color.GRAY);
		}
	
		// This needs a listed date after the current date, and a cell in the shown month. It also
		// sets the selection flag, so the next tap clears it.
		if(mRentableDayArrList.contains(t_current_date_str) && CompareUtil.isDate1BeforeDate2(mCurrentDate, mDayItemArr[position].getDate()) 
				&& position < mDaysCountOfMonth + mDayOfWeek && position > mDayOfWeek - 1)
		{
			Drawable t_drawable = new ColorDrawable(Color.rgb(255, 0, 51));
			convertView.setBackgroundDrawable(t_drawable);
			textView.setTextColor(Color.BLACK);
			mDayItemArr[position].setIsSelected(true);
		}
		
	
		// 将当前日期以高亮显示出来
		if (this.mCurrentDayFlag == position) {
			Drawable t_drawable = new ColorDrawable(Color.rgb(51, 204, 153));
			convertView.setBackgroundDrawable(t_drawable);
			textView.setTextColor(Color.WHITE);		
		}
		return convertView;
	}

	/**
	 * It must run after mCalendarUtil and mLunarCalendar are set; it recomputes the month figures
	 * and then refills every cell.
	 */
	public void getAllDaysOfOneMonth(int year_c, int month_c) { // 获取一个月有多少天
		boolean t_isLeapyear = mCalendarUtil.isLeapYear(year_c); // 是否是闰年
		mDaysCountOfMonth = mCalendarUtil.getDaysOfMonth(t_isLeapyear, month_c); // 某月的总天数
		mDayOfWeek = mCalendarUtil.getWeekdayOfMonth(year_c, month_c); // 某月第一天为星期几
		mDaysCountOfPreMonth = mCalendarUtil.getDaysOfMonth(t_isLeapyear, (month_c - 1)); // 上一个月的总天数
		// Reset so that a month without today leaves no cell highlighted.
		mCurrentDayFlag = -1;
		Log.d("DAY", t_isLeapyear + " ======  " + mDaysCountOfMonth + "  ============  " + mDayOfWeek
				+ "  =========   " + mDaysCountOfPreMonth);
		setEveryDayToArray(year_c, month_c);
	}

	// 将一个月中的每一天的值添加入数组mDayItemArr中
	private void setEveryDayToArray(int year_c, int month_c) {
		String t_lunarDay = "";

		// Counts the next month's days for the cells after the shown month.
		int n = 1; // 下个月的日期从1开始
		for (int j = 0; j < mDayItemArr.length; j++) {
			if (j < mDayOfWeek) { // 前一个月
				// The day shown in cell 0: with a 30-day previous month and mDayOfWeek 3, temp is
				// 28, so cells 0 to 2 show 28, 29 and 30.
				int temp = mDaysCountOfPreMonth - mDayOfWeek + 1;

				t_lunarDay = mLunarCalendar.getLunarDate(year_c, month_c - 1, temp + j, false);
				mDayItemArr[j].setDayStr((temp + j) + "." + t_lunarDay);
				
				Date t_date = CalendarUtil.getDateFromYearMonthDay(year_c, month_c - 1, temp + j);
				mDayItemArr[j].setDate(t_date);
			} else if (j < mDaysCountOfMonth + mDayOfWeek) { // 本月
				// Cell j holds day j - mDayOfWeek + 1; with mDayOfWeek 3, cell 3 is day 1.
				String day = String.valueOf(j - mDayOfWeek + 1); // 得到的日期
				t_lunarDay = mLunarCalendar.getLunarDate(year_c, month_c, j - mDayOfWeek + 1, false);
				mDayItemArr[j].setDayStr((j - mDayOfWeek + 1) + "." + t_lunarDay); // 设置日历日期
				Date t_date = CalendarUtil.getDateFromYearMonthDay(year_c, month_c, j - mDayOfWeek + 1);
				mDayItemArr[j].setDate(t_date);
				
				// 对于当前月才去标记当前日期
				if (mSys_year.equals(String.valueOf(year_c))
						&& mSys_month.equals(String.valueOf(month_c))
						&& mSys_day.equals(day)) {
					// 标记当前日期
					mCurrentDayFlag = j;
				}
				// These run on every in-month cell with the same values, so they end up holding
				// the shown year and month.
				setShowYear(String.valueOf(year_c));
				setShowMonth(String.valueOf(month_c));
				setAnimalsYear(mLunarCalendar.animalsYear(year_c));
				// A leapMonth of 0 gives an empty string.
				setLeapMonth(mLunarCalendar.leapMonth == 0 ? "" : String
						.valueOf(mLunarCalendar.leapMonth));
				setCyclical(mLunarCalendar.cyclical(year_c));
				
			} else { // 下一个月
				t_lunarDay = mLunarCalendar.getLunarDate(year_c, month_c + 1, n, false);
				mDayItemArr[j].setDayStr(n + "." + t_lunarDay);
				Date t_date = CalendarUtil.getDateFromYearMonthDay(year_c, month_c + 1, n);
				mDayItemArr[j].setDate(t_date);
				
				n++;

			}
		}
	}

	// 点击每一个item时返回item中的日期
	public String getDateByClickItem(int position) {
		return mDayItemArr[position].getDayStr();
	}
	
	public Date getClickDate(int position)
	{
		return mDayItemArr[position].getDate();
	}
	
	public boolean getIsSelected(int position)
	{
		return mDayItemArr[position].getIsSelected();
	}
	
	public void setIsSelected(int position, boolean t_bool)
	{
		mDayItemArr[position].setIsSelected(t_bool);
	}
	
	public int getStartPositon() {
		
		// The first in-month cell; a mDayOfWeek of 7 is treated as 0.
		return (7 == mDayOfWeek ? 0 : mDayOfWeek );
	}

	public int getEndPosition() {
	
		// Exclusive end, equal to start plus the day count: mDayOfWeek 3 with 30 days gives cells
		// 3 to 32 and an end of 33.
		return (7 == mDayOfWeek ? mDaysCountOfMonth : (mDayOfWeek + mDaysCountOfMonth));
	}

	public String getShowYear() {
		return mShowYear;
	}

	public void setShowYear(String showYear) {
		this.mShowYear = showYear;
	}

	public String getShowMonth() {
		return mShowMonth;
	}

	public void setShowMonth(String showMonth) {
		this.mShowMonth = showMonth;
	}

	public String getAnimalsYear() {
		return mAnimalsYear;
	}

	public void setAnimalsYear(String animalsYear) {
		this.mAnimalsYear = animalsYear;
	}

	public String getLeapMonth() {
		return mLeapMonth;
	}

	public void setLeapMonth(String leapMonth) {
		this.mLeapMonth = leapMonth;
	}

	public String getCyclical() {
		return mCyclical;
	}

	public void setCyclical(String cyclical) {
		this.mCyclical = cyclical;
	}
}
