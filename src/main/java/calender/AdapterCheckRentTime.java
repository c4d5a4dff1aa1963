/*
 * Builds a 42-cell month grid for a GridView and colours each cell by whether it lies in the shown
 * month, is in the past, is today, or is listed as rentable. The full constructor works out the
 * target year and month from the current month plus an offset. getAllDaysOfOneMonth then reads the
 * month length and leading-cell count from CalendarUtil, and setEveryDayToArray fills each
 * ItemDayInfo with a "day.lunar" string and a Date; for shown-month cells it also records the
 * year, month and lunar labels. getView reads that array, the rentable list and the system date
 * captured at construction to style each cell.
 */
package calender;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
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

/**
 * Description: 日历适配器
 */
public class AdapterCheckRentTime extends BaseAdapter {

    private static final String LOG_TAG = AdapterCheckRentTime.class.getName();
    /**
     * Six rows of seven cells; the leading and trailing cells show days of the neighbouring
     * months.
     */
    private static final int GRIDVIEW_ITEM_COUNT = 42;

    private Context mContext;
    private int mDaysCountOfMonth = 0;
    private int mDayOfWeek = 0;
    private int mDaysCountOfPreMonth = 0;
    private CalendarUtil mCalendarUtil = null;
    private CalendarLunar mLunarCalendar = null;
    /**
     * Grid index of today's cell, or -1 when the shown month does not contain today; it is reset
     * on every month load.
     */
    private int mCurrentDayFlag = -1;
    private String mShowYear = "";
    private String mShowMonth = "";
    private String mAnimalsYear = "";
    private String mLeapMonth = "";
    private String mCyclical = "";
    /**
     * The system date split into unpadded parts ("yyyy-M-d"), so day 7 is "7" and compares equal
     * to String.valueOf of an int in setEveryDayToArray.
     */
    private String mSysDate = "";
    private String mSys_year = "";
    private String mSys_month = "";
    private String mSys_day = "";
    private Boolean mLastDayOfMonthFlag = true;
    private Date mCurrentDate = CalendarUtil.getCurrentDate();
    /**
     * Reused across month loads: only day strings and dates are rewritten, so each position's
     * selection flag keeps its value when the month changes.
     */
    private ItemDayInfo mDayItemArr[];
    private ArrayList<String> mRentableDayArrList;

    private int mCurrentYear;
    private int mCurrentMonth;
    private int mCurrentDay;


    /**
     * Captures the system date once and creates 42 unselected cells; the date is never refreshed,
     * so "today" and the past/future split stay fixed for the adapter's life.
     */
    public AdapterCheckRentTime() {
        SimpleDateFormat t_dateFormat = new SimpleDateFormat("yyyy-M-d");
        mSysDate = t_dateFormat.format(mCurrentDate);
        mSys_year = mSysDate.split("-")[0];
        mSys_month = mSysDate.split("-")[1];
        mSys_day = mSysDate.split("-")[2];
        mDayItemArr = new ItemDayInfo[GRIDVIEW_ITEM_COUNT];

        for (int temp = 0; temp < mDayItemArr.length; temp++) {
            mDayItemArr[temp] = new ItemDayInfo();
            mDayItemArr[temp].setIsSelected(false);
        }
    }


    public AdapterCheckRentTime(Context context, Resources resources, ArrayList<String> dayArrList,
                                int jumpMonth, int jumpYear,
                                int currentYear, int currentMonth, int currentDay) {
        // Must run first so mDayItemArr exists before getAllDaysOfOneMonth fills it.
        this();
        Log.e(LOG_TAG, "currentYear = " + currentYear + ", currentMonth = " + currentMonth
                + ", currentDay = " + currentDay + ", jumpMonth = " + jumpMonth
                + ", jumpYear = " + jumpYear);
        mContext = context;

        mCurrentYear = currentYear;
        mCurrentMonth = currentMonth;
        mCurrentDay = currentDay;

        mRentableDayArrList = dayArrList;
        // getAllDaysOfOneMonth and setEveryDayToArray use both helpers, so they are created before
        // the month is loaded; the no-argument constructor alone leaves them null.
        mCalendarUtil = new CalendarUtil();
        mLunarCalendar = new CalendarLunar();
        int calendarMonth = currentMonth + jumpMonth;
        int calendarYear = currentYear + jumpYear;

        int t_stepYear;
        int t_stepMonth;

        // Normalises the summed month into 1..12 and carries whole years: month 11 with jumpMonth
        // 3 gives 14, so February of the next year. A total of 24 gives December of the following
        // year rather than month 0.
        if (calendarMonth > 0) {
            if (calendarMonth % 12 == 0) {
                t_stepYear = currentYear + calendarMonth / 12 - 1;
                t_stepMonth = 12;
            } else {
                t_stepYear = currentYear + calendarMonth / 12;
                t_stepMonth = calendarMonth % 12;
            }
        } else {
            // For zero or negative totals Java's remainder is zero or negative, so 12 is added. A
            // total of -3 gives month 9 of the previous year, and a total of 0 gives December of
            // the previous year.
            t_stepYear = currentYear - 1 + calendarMonth / 12;
            t_stepMonth = calendarMonth % 12 + 12;
            if (t_stepMonth % 12 == 0) ;
        }

        String t_currentYear = String.valueOf(t_stepYear);
        String t_currentMonth = String.valueOf(t_stepMonth);
        String t_currentDay = String.valueOf(currentDay);
        getAllDaysOfOneMonth(Integer.parseInt(t_currentYear), Integer.parseInt(t_currentMonth));
    }

    @Override
    public int getCount() {
        return mDayItemArr.length;
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself, not the cell data; getClickDate and getDateByClickItem give
        // a cell's contents.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(
                    R.layout.item_calendar_grid, null);
        }
        // A recycled cell may still carry another cell's highlight.
        convertView.setBackgroundDrawable(null);
        TextView t_textView = (TextView) convertView.findViewById(R.id.tvtext);

        // Day strings are stored as "day.lunar", so splitting on the escaped dot keeps just the
        // day number.
        String t_dayStr = mDayItemArr[position].getDayStr().split("\\.")[0];
        // Always built from the shown year and month, even for cells of adjacent months. Entries
        // in mRentableDayArrList must use the same unpadded form to match, e.g. day 3 of month 5
        // ends in "-5-3".
        String t_current_date_str = mShowYear + "-" + mShowMonth + "-" + t_dayStr;

        SpannableString t_spanStr = new SpannableString(t_dayStr);
        t_spanStr.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, t_dayStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        t_spanStr.setSpan(new RelativeSizeSpan(1.2f), 0, t_dayStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        t_textView.setText(t_spanStr);
        // Styling is layered: each later check overrides the colours set before it, so the
        // rentable highlight wins over today's.
        t_textView.setTextColor(Color.GRAY);

        // Only cells of the shown month turn black; leading and trailing cells stay gray.
        if (position < mDaysCountOfMonth + mDayOfWeek && position >= mDayOfWeek) {
            t_textView.setTextColor(Color.BLACK);
            if (position % 7 == 0 || position % 7 == 6) {
            }
        }

        // Dates before the system time captured at construction turn gray again.
        if (CompareUtil.isDate1BeforeDate2(mDayItemArr[position].getDate(), mCurrentDate)) {
            t_textView.setTextColor(Color.GRAY);
        }

        // Today's cell gets a green background and white text.
        if (mCurrentDayFlag == position) {
            Drawable t_drawable = new ColorDrawable(Color.rgb(51, 204, 153));
            convertView.setBackgroundDrawable(t_drawable);
            t_textView.setTextColor(Color.WHITE);
        }

        // Rentable highlighting applies when the date is listed, after the current date, and the
        // cell is in the shown month.
        if (mRentableDayArrList.contains(t_current_date_str)) {
            if (CompareUtil.isDate1BeforeDate2(mCurrentDate, mDayItemArr[position].getDate())) {
                // This check is needed because t_current_date_str uses the shown month for every
                // cell. Without it, a trailing cell showing 3 would match day 3 of the shown
                // month.
                if (position < mDaysCountOfMonth + mDayOfWeek && position >= mDayOfWeek) {
                    Drawable t_drawable = new ColorDrawable(Color.rgb(255, 0, 51));
                    convertView.setBackgroundDrawable(t_drawable);
                    t_textView.setTextColor(Color.BLACK);
                }
            }
        }


        return convertView;
    }

    /**
     * Requires mCalendarUtil and mLunarCalendar to be set. It resets today's index before
     * refilling, so a month without today highlights no cell.
     */
    public void getAllDaysOfOneMonth(int year, int month) {

        boolean t_isLeapyear = mCalendarUtil.isLeapYear(year);
        mDaysCountOfMonth = mCalendarUtil.getDaysOfMonth(t_isLeapyear, month);
        mDayOfWeek = mCalendarUtil.getWeekdayOfMonth(year, month);
        mDaysCountOfPreMonth = mCalendarUtil.getDaysOfMonth(t_isLeapyear, (month - 1));
        mCurrentDayFlag = -1;
        setEveryDayToArray(year, month);
    }

    /**
     * Fills three bands. Indexes below mDayOfWeek take the previous month's last days, the next
     * mDaysCountOfMonth take days 1..n, and the rest count up from 1 in the next month. Example:
     * previous month 30 days, mDayOfWeek 3, 31 days gives cells 0–2 = 28–30, cells 3–33 = 1–31 and
     * cells 34–41 = 1–8.
     */
    private void setEveryDayToArray(int year, int month) {
        int nextMonthDayIndex = 1;
        for (int arrIndex = 0; arrIndex < mDayItemArr.length; arrIndex++) {
            String lunarDay = "";

            if (arrIndex < mDayOfWeek) {
                //上个月
                int temp = mDaysCountOfPreMonth - mDayOfWeek + 1;
                lunarDay = mLunarCalendar.getLunarDate(year, month - 1, temp + arrIndex, false);

                mDayItemArr[arrIndex].setDayStr(temp + arrIndex + "." + lunarDay);
                Date t_date = CalendarUtil.getDateFromYearMonthDay(year, month - 1, temp + arrIndex);
                mDayItemArr[arrIndex].setDate(t_date);

            } else if (arrIndex < mDaysCountOfMonth + mDayOfWeek) {
                String day = String.valueOf(arrIndex - mDayOfWeek + 1);

                lunarDay = mLunarCalendar.getLunarDate(year, month, arrIndex - mDayOfWeek + 1, false);
                mDayItemArr[arrIndex].setDayStr((arrIndex - mDayOfWeek + 1) + "." + lunarDay);
                Date t_date = CalendarUtil.getDateFromYearMonthDay(year, month, arrIndex - mDayOfWeek + 1);
                mDayItemArr[arrIndex].setDate(t_date);

                // Compared as strings, which matches only because mSys_* come from the unpadded
                // "yyyy-M-d" format.
                if ((mSys_year).equals(String.valueOf(year))
                        && (mSys_month).equals(String.valueOf(month))
                        && mSys_day.equals(day)) {
                    mCurrentDayFlag = arrIndex;
                }

                // Rewritten with the same values on every shown-month cell; getView relies on
                // mShowYear and mShowMonth for the rentable lookup.
                setShowYear(String.valueOf(year));
                setShowMonth(String.valueOf(month));
                setAnimalsYear(mLunarCalendar.animalsYear(year));
                setLeapMonth(mLunarCalendar.leapMonth == 0 ? "" : String
                        .valueOf(mLunarCalendar.leapMonth));//闰
                setCyclical(mLunarCalendar.cyclical(year));
            } else {
                lunarDay = mLunarCalendar.getLunarDate(year, month + 1, nextMonthDayIndex,
                        false);
                mDayItemArr[arrIndex].setDayStr(nextMonthDayIndex + "." + lunarDay);
                Date t_date = CalendarUtil.getDateFromYearMonthDay(year, month + 1, nextMonthDayIndex);
                mDayItemArr[arrIndex].setDate(t_date);
                nextMonthDayIndex++;
            }
        }
    }

    /**
     * Returns the raw "day.lunar" string, not just the day number.
     */
    public String getDateByClickItem(int position) {
        return mDayItemArr[position].getDayStr();
    }

    public Date getClickDate(int position) {
        return mDayItemArr[position].getDate();
    }

    public boolean getIsSelected(int position) {
        return mDayItemArr[position].getIsSelected();
    }

    public void setIsSelected(int position, boolean t_bool) {
        mDayItemArr[position].setIsSelected(t_bool);
    }

    /**
     * A first-weekday value of 7 is treated as zero leading cells; otherwise the shown month
     * starts at index mDayOfWeek.
     */
    public int getStartPositon() {
        return 7 == mDayOfWeek ? 0 : mDayOfWeek;
    }

    /**
     * One past the last shown-month cell, e.g. mDayOfWeek 3 and 31 days give 34.
     */
    public int getEndPosition() {
        return 7 == mDayOfWeek ? mDaysCountOfMonth : mDayOfWeek
                + mDaysCountOfMonth;
    }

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

    public String getAnimalsYear() {
        return mAnimalsYear;
    }

    public void setAnimalsYear(String mAnimalsYear) {
        this.mAnimalsYear = mAnimalsYear;
    }

    public String getLeapMonth() {
        return mLeapMonth;
    }

    public void setLeapMonth(String mLeapMonth) {
        this.mLeapMonth = mLeapMonth;
    }

    public String getCyclical() {
        return mCyclical;
    }

    public void setCyclical(String mCyclical) {
        this.mCyclical = mCyclical;
    }

}
