/*
 * Supplies a GridView with the 42 cells (six weeks of seven days) of one month view, including the
 * last days of the previous month and the first days of the next. The main constructor turns a
 * month offset from a base year and month into the shown year and month. getCalendar then measures
 * that month, and setEveryDayToArray fills mDayItemArr with each cell's day number and date and
 * finds today's cell. getView colours each cell from that array, the unrentable-day list and the
 * current date. The position getters let the activity tell in-month cells apart.
 */
package renttime;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cyralin.base2.R;

import calender.ItemDayInfo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import util.CalendarUtil;
import util.CompareUtil;

public class AdaGridView extends BaseAdapter {
    private static final String LOG_TAG = "AdapterNewGridView";
    /**
     * Six rows of seven; getCount returns this, so every month shows the same number of cells.
     */
    private static final int GRIDVIEW_ITEM_COUNT = 42;
    private boolean mIsLeapyear = false; // 是否为闰年
    private int mDaysCountOfMonth = 0; // 某月的天数
    /**
     * Also the number of leading cells taken by the previous month, so day 1 sits at this index.
     */
    private int mDayOfWeek = 0; // 具体某一天是星期几
    private int mDaysCountOfPreMonth = 0; // 上一个月的总天数
    /**
     * One entry per cell, created once in the default constructor and refilled by
     * setEveryDayToArray.
     */
    private ItemDayInfo[] mDayItemArr;
    private CalendarUtil mCalendarUtil = null; // 日历管理工具
    private Context mContext;
    private String mCurrentYear = "";
    private String mCurrentMonth = "";
    /**
     * The pattern is unpadded, so mSys_day compares directly with String.valueOf(day) in setEveryDayToArray.
     * t_current_date_str in getView also matches the unpadded keys of the unrentable list.
     */
    private SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat("yyyy-M-d");
    /**
     * Stays -1 unless setEveryDayToArray finds today in the built month.
     */
    private int mCurrentDayPosition = -1;
    private String mShowYear = "";
    private String mShowMonth = "";
    private String mSysDate = "";
    private String mSys_year = "";
    private String mSys_month = "";
    private String mSys_day = "";
    /**
     * Taken once when the adapter is built; used to grey past days and to limit red marking to
     * later days.
     */
    private Date mCurrentDate = CalendarUtil.getCurrentDate(); // 当前日期
    private ArrayList<String> mUnRentableDayArrList = new ArrayList<String>();

    /**
     * Splits today's date into unpadded strings for the today check in setEveryDayToArray.
     */
    public AdaGridView() {
        Date date = new Date();
        mSysDate = mSimpleDateFormat.format(date); // 当前日期
        // 获取当前年份
        mSys_year = mSysDate.split("-")[0];
        // 获取当前月份
        mSys_month = mSysDate.split("-")[1];
        // 获取当日
        mSys_day = mSysDate.split("-")[2];
        mDayItemArr = new ItemDayInfo[GRIDVIEW_ITEM_COUNT];
        for (int temp = 0; temp < mDayItemArr.length; temp++) {
            mDayItemArr[temp] = new ItemDayInfo();
            mDayItemArr[temp].setIsSelected(false);
        }
    }

    public AdaGridView(Context context, ArrayList<String> daysArrList,
                       int jumpMonth, int jumpYear, int year_c, int month_c, int day_c) {
        this();
        this.mContext = context;
        this.mUnRentableDayArrList = daysArrList;
        mCalendarUtil = new CalendarUtil();

        // Adds the offset to the base month and carries whole years. Month 12 with offset 1 gives
        // 13, which becomes month 1 of the next year. Month 12 with offset 0 stays month 12 of the
        // same year, because multiples of 12 are kept as December.
        int stepMonth = month_c + jumpMonth;
        int stepYear;
        if (stepMonth > 0) {
            // 往下一个月滑动
            if (stepMonth % 12 == 0) {
                stepYear = year_c + (stepMonth / 12) - 1;
                stepMonth = 12;
            } else {
                stepYear = year_c + (stepMonth / 12);
                stepMonth = stepMonth % 12;
            }
        } else {
            // 往上一个月滑动
            stepYear = year_c - 1 + stepMonth / 12;
            stepMonth = stepMonth % 12 + 12;
            if (stepMonth % 12 == 0) {
            }
        }
        mCurrentYear = String.valueOf(stepYear); // 得到当前的年份
        mCurrentMonth = String.valueOf(stepMonth); // 得到本月 （jumpMonth为滑动的次数，每滑动一次就增加一月或减一月）
        getCalendar(Integer.parseInt(mCurrentYear), Integer.parseInt(mCurrentMonth));
    }

    // builds the calendar of the given year and month
    public AdaGridView(Context context, Resources rs, int year, int month, int day) {
        // Only year and month are used; the unrentable list stays empty, so getView marks no day
        // red.
        this();
        this.mContext = context;
        this.mCalendarUtil = new CalendarUtil();
        mCurrentYear = String.valueOf(year); // 获取当前年份
        mCurrentMonth = String.valueOf(month); // 获取当前月份
        getCalendar(Integer.parseInt(mCurrentYear), Integer.parseInt(mCurrentMonth));
    }

    public int getCount() {
        return mDayItemArr.length;
    }

    public Object getItem(int position) {
        // Returns the position itself; cell data is read through the other getters.
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        if (null == convertView) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_calendar_grid, null);
        }
        // A recycled cell may still carry another cell's colour.
        convertView.setBackgroundDrawable(null);
        TextView t_textView = (TextView) convertView.findViewById(R.id.tvtext);
        String t_dayStr = mDayItemArr[position].getDayStr().split("\\.")[0]; // 取得每天的数字
        // Built from the shown year and month even for cells of the adjacent months; the range
        // check below keeps those cells from being painted red.
        String t_current_date_str = mCurrentYear + "-" + mCurrentMonth + "-" + t_dayStr;
        // 每个单元格字体加粗并放大
        SpannableString sp = new SpannableString(t_dayStr);
        sp.setSpan(new StyleSpan(Typeface.BOLD), 0, t_dayStr.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        sp.setSpan(new RelativeSizeSpan(1.2f), 0, t_dayStr.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        t_textView.setText(sp);
        t_textView.setTextColor(Color.GRAY);

        // Only in-month cells turn black; cells of the neighbouring months stay grey.
        if (position < mDaysCountOfMonth + mDayOfWeek
                && position >= mDayOfWeek) {
            //设置字体颜色
            t_textView.setTextColor(Color.BLACK);
        }

        /** 日期在今天之前的颜色*/
        if(CompareUtil.isDate1BeforeDate2(mDayItemArr[position].getDate(), mCurrentDate)) {
            t_textView.setTextColor(Color.GRAY);
        }

        // When the list is empty or its first entry equals this marker, no day is painted as
        // unrentable.
        if (!mUnRentableDayArrList.isEmpty() && !mUnRentableDayArrList.get(0).equals("******")) {
            // Red also needs the day to be after the current date and inside the shown month.
            if(mUnRentableDayArrList.contains(t_current_date_str)
                    && CompareUtil.isDate1BeforeDate2(mCurrentDate, mDayItemArr[position].getDate())) {
                if (position < mDaysCountOfMonth + mDayOfWeek && position >= mDayOfWeek) {
                    int red = 255;
                    int green = 0;
                    int blue = 51;
                    convertView.setBackgroundDrawable(new ColorDrawable(Color.rgb(red, green, blue)));
                    t_textView.setTextColor(Color.BLACK);
                }
            }
        }
        // Checked last, so today's colour wins over red; it is the same colour the activity
        // restores after a click.
        if (mCurrentDayPosition == position) {
            int red = 153;
            int green = 204;
            int blue = 204;
            convertView.setBackgroundDrawable(new ColorDrawable(Color.rgb(red, green, blue)));
        }
        return convertView;
    }

    // 得到某年的某月的天数且这月的第一天是星期几
    public void getCalendar(int year, int month) {
        mIsLeapyear = mCalendarUtil.isLeapYear(year); // 是否为闰年
        // 某月的总天数
        mDaysCountOfMonth = mCalendarUtil.getDaysOfMonth(mIsLeapyear, month);
        // 某月第一天为星期几
        mDayOfWeek = mCalendarUtil.getWeekdayOfMonth(year, month);
        mDaysCountOfPreMonth = mCalendarUtil.getDaysOfMonth(mIsLeapyear, month - 1); // 上一个月的总天数
        mCurrentDayPosition = -1;

        // Must follow the field updates above, which it reads for every cell.
        setEveryDayToArray(year, month);
    }

    private void setEveryDayToArray(int year, int month) {
        int nextMonthDayIndex = 1;
        for (int arrIndex = 0; arrIndex < mDayItemArr.length; arrIndex++) {
            if (arrIndex < mDayOfWeek) {
                // 前一个月
                int temp = mDaysCountOfPreMonth - mDayOfWeek + 1;
                mDayItemArr[arrIndex].setDayStr((temp + arrIndex) + "");
                Date t_date = CalendarUtil.getDateFromYearMonthDay(year, month - 1, temp + arrIndex);
                mDayItemArr[arrIndex].setDate(t_date);
            } else if (arrIndex < mDaysCountOfMonth + mDayOfWeek) { // 本月
                // Cell index minus the leading cells plus one: with mDayOfWeek 4, index 4 is day 1
                // and index 34 is day 31.
                String day = String.valueOf(arrIndex - mDayOfWeek + 1); // 得到的日期
                mDayItemArr[arrIndex].setDayStr((arrIndex - mDayOfWeek + 1) + "");

                Date t_date = CalendarUtil.getDateFromYearMonthDay(year, month, arrIndex - mDayOfWeek + 1);
                mDayItemArr[arrIndex].setDate(t_date);

                // All three are unpadded strings, so "3" matches String.valueOf(3).
                if (mSys_year.equals(String.valueOf(year)) && mSys_month.equals(String.valueOf(month))
                        && mSys_day.equals(day)) {
                    // 如果是今天
                    mCurrentDayPosition = arrIndex;
                }
                // Set on every in-month cell with the same values; the header and the click
                // handler read them.
                setShowYear(String.valueOf(year));
                setShowMonth(String.valueOf(month));
            } else {
                //next month
                mDayItemArr[arrIndex].setDayStr((nextMonthDayIndex) + "");
                Date t_date = CalendarUtil.getDateFromYearMonthDay(year, month + 1, nextMonthDayIndex);
                mDayItemArr[arrIndex].setDate(t_date);
                nextMonthDayIndex++;
            }

        }
    }

    /**
     * @get the day string of the given gridview position.
     */
    public String getDateByClickItem(int position) {
        return mDayItemArr[position].getDayStr();
    }

    /**
     * @get start position of the days of the shown month
     * if mDayOfWeek is 7, return 0; else return mDayOfWeek.
     */
    public int getStartPositon() {
        return 7 == mDayOfWeek ? 0 : mDayOfWeek;
    }

    /**
     * @get end position (exclusive) of the days of the shown month
     * if mDayOfWeek is 7, return the day count of the month;
     * else return mDayOfWeek plus the day count of the month.
     */
    public int getEndPosition() {
        // With mDayOfWeek 4 and 31 days the shown month spans positions 4 to 34, so this returns
        // 35.
        return 7 == mDayOfWeek ? mDaysCountOfMonth : mDayOfWeek +
                mDaysCountOfMonth;
    }

    /**
     * @get the date at the given position.
     */
    public Date getClickDate(int position) {
        return mDayItemArr[position].getDate();
    }

    /**
     * @get if a position day is selected.
     * @input:position
     * @output:true or false
     */
    public boolean getIsSelected(int position) {
        return mDayItemArr[position].getIsSelected();
    }

    /**
     * @set the status of position day.
     * @input: position, t_bool
     * @output: null.
     */
    public void setIsSelected(int position, boolean t_bool) {
        mDayItemArr[position].setIsSelected(t_bool);
    }

    /**
     * The activity uses it to restore today's colour after a click.
     */
    public int getCurrentDayPosition() {
        return mCurrentDayPosition;
    }

    /**
     * @get the shown year.
     */
    public String getShowYear() {
        return mShowYear;
    }

    public void setShowYear(String mShowYear) {
        this.mShowYear = mShowYear;
    }

    public String getShowMonth() {
        return mShowMonth;
    }

    public void setShowMonth(String mShowMonth) {
        this.mShowMonth = mShowMonth;
    }


}
