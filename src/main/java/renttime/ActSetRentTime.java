/*
 * Lets the user pick a rental date in the current or next month and, optionally, an hour, then
 * hands the choice back to the calling screen. onCreate takes the entity type and the list of
 * unrentable days from IntentHelper, or from the saved Bundle. It builds a month grid backed by an
 * AdaGridView and puts it in a ViewFlipper. Arrow clicks and horizontal flings both go through
 * enterNextMonth and enterPrevMonth, which replace the grid and its adapter for the new month
 * offset. Day-cell clicks and hour-row clicks fill the shared mSelectedDateEntity, which the
 * confirm button publishes to IntentHelper under the key the entity type was read from.
 */
package renttime;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import cyralin.base2.R;

import info.hoang8f.widget.FButton;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import me.drakeet.materialdialog.MaterialDialog;

import superclass.ActSuper;

import util.CalendarUtil;
import util.CompareUtil;
import util.IntentHelper;

public class ActSetRentTime extends ActSuper implements View.OnClickListener{
    private static final String ENTITY_TYPE = "entity_type";
    private static final String UNRENT_DAYLIST = "unrent_daylist";
    private static final String LOG_TAG = ActSetRentTime.class.getName();
    private GestureDetector mGestureDetector = null;
    private AdaGridView mCalendarAdapter = null;
    private ViewFlipper mViewFlipper = null;
    private GridView mGridView = null;
    /**
     * Month offset of the shown grid from the current month, passed to every new AdaGridView; it
     * starts at 0 and the month bounds keep it at 0 or 1.
     */
    private int mJumpMonth = 0;
    /**
     * Stays 0 here; a month offset past December is turned into the next year by AdaGridView from
     * the month alone.
     */
    private int mJumpYear = 0;
    private int mCurrentYear= 0;
    private int mCurrentMonth = 0;
    private int mCurrentDay = 0;
    private String mCurrentDate = "";
    /**
     * Flipper index base passed to the month switches; every caller passes 0, so each new grid is
     * added at index 1.
     */
    private int mGvFlag = 0;
    private SelectedDateEntity mSelectedDateEntity = new SelectedDateEntity();
    /**
     * Tracks the shown month number between mMinMonth and mMaxMonth, the current month and the one
     * after it; in December the upper bound is 13, which AdaGridView turns into January of the
     * next year.
     */
    private int mCurMonthFlag;
    private final int mMaxMonth, mMinMonth;

    /**
     * Unrentable days as unpadded year-month-day strings such as "2024-3-5"; the click handler and
     * AdaGridView build keys in that form, so only entries written that way match.
     */
    private ArrayList<String> mUnRentDayList = new ArrayList<String>();

    private ImageView mImgPrevMonth, mImgNextMonth;
    private TextView mTvCurrentMonth;
    private FButton mBtnComfirm, mBtnCancel, mBtnSetHour;
    private TextView mSelectedDataTextView;
    private TextView mSelectedHourTextView;
    private LinearLayout mLinearLayout;

    private String mSelsectedString, mEntityType;

    /**
     * Reads today's date once, when the activity object is built; the "yyyy-MM-dd" parts parse to
     * plain numbers, so "03" becomes month 3.
     */
    public ActSetRentTime() {
        Date date = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        mCurrentDate = sdf.format(date); // 当期日期
        mCurrentYear = Integer.parseInt(mCurrentDate.split("-")[0]);
        mCurrentMonth = Integer.parseInt(mCurrentDate.split("-")[1]);
        mCurrentDay = Integer.parseInt(mCurrentDate.split("-")[2]);
        mCurMonthFlag = mCurrentMonth;
        mMaxMonth = mCurrentMonth + 1;
        mMinMonth = mCurrentMonth;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_set_renttime);
        // Both objects come from IntentHelper by key. When a key has no object, the field keeps
        // its earlier value; for the unrentable days that is an empty list.
        Object t_entity_type = IntentHelper.getObjectForKey("select_time");
        if (t_entity_type != null)
            mEntityType = (String) t_entity_type;
        Object t_unrent_daylist = IntentHelper.getObjectForKey("intent_car_rentable_time_arrlist");
        if (t_unrent_daylist != null)
            mUnRentDayList  = (ArrayList<String>)t_unrent_daylist;

        mSelectedDateEntity.setEntityType(mEntityType);
        // Runs after the IntentHelper reads, so on recreation the saved Bundle wins over them.
        tryToRecoverData(savedInstanceState);
        initView();
        setListener();
        // The detector must exist before any touch reaches a grid, since every grid's touch
        // listener forwards to it.
        mGestureDetector = new GestureDetector(this, new MyGestureListener());
        mViewFlipper = (ViewFlipper)this.findViewById(R.id.flipper);
        // Clears whatever the layout placed in the flipper so the first grid is its only child.
        mViewFlipper.removeAllViews();
        mCalendarAdapter = new AdaGridView(this, mUnRentDayList, mJumpMonth, mJumpYear,
                mCurrentYear, mCurrentMonth, mCurrentDay);
        addGridView();
        mGridView.setAdapter(mCalendarAdapter);
        mViewFlipper.addView(mGridView, 0);
        // Reads the shown year and month from the adapter, so it must come after the adapter is
        // created.
        addTextToTopTextView(mTvCurrentMonth);
    }

    /**
     * Acts only on recreation: the saved list and entity type then replace what was read from
     * IntentHelper. The chosen date, hour and shown month are not saved, so they start over.
     */
    private void tryToRecoverData(Bundle t_bundle) {
        if (t_bundle != null) {
            mUnRentDayList = t_bundle.getStringArrayList(UNRENT_DAYLIST);
            mEntityType = t_bundle.getString(ENTITY_TYPE);
            mSelectedDateEntity.setEntityType(mEntityType);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putStringArrayList(UNRENT_DAYLIST, mUnRentDayList);
        outState.putString(ENTITY_TYPE, mEntityType);
    }

    private void initView() {
        mTvCurrentMonth = (TextView) this.findViewById(R.id.currentMonth);
        mImgPrevMonth = (ImageView) this.findViewById(R.id.prevMonth);
        mImgNextMonth = (ImageView) this.findViewById(R.id.nextMonth);
        mBtnComfirm = (FButton) this.findViewById(R.id.set_rent_time_confirm);
        mBtnCancel = (FButton) this.findViewById(R.id.set_rent_time_cancel);
        mBtnSetHour = (FButton) this.findViewById(R.id.set_rent_time_hour);
        mSelectedDataTextView = (TextView) this.findViewById(R.id.set_rent_time_select_date);
        mSelectedHourTextView = (TextView) this.findViewById(R.id.set_rent_time_select_hour);
        mLinearLayout = (LinearLayout) this.findViewById(R.id.set_rent_time_bottombtn);
    }

    private void enterNextMonth(int gvFlag) {
        // Allows one step past the current month at most. The new grid is added at index gvFlag+1
        // behind the shown one and shown with the left-push animation. The old grid at index 0 is
        // then removed, leaving one child again.
        if(mMaxMonth > mCurMonthFlag){
            mCurMonthFlag++;
            addGridView();
            mJumpMonth++;
            // The adapter is rebuilt from the new offset rather than changed in place.
            mCalendarAdapter = new AdaGridView(this,mUnRentDayList, mJumpMonth, mJumpYear,
                    mCurrentYear,mCurrentMonth,mCurrentDay);
            mGridView.setAdapter(mCalendarAdapter);
            addTextToTopTextView(mTvCurrentMonth);
            mViewFlipper.addView(mGridView,gvFlag+1);
            mViewFlipper.setInAnimation(AnimationUtils.loadAnimation(this,R.anim.push_left_in));
            mViewFlipper.setOutAnimation(AnimationUtils.loadAnimation(this,R.anim.push_left_out));
            mViewFlipper.showNext();
            mViewFlipper.removeViewAt(0);
        }
    }

    private void enterPrevMonth(int gvFlag){
        // Steps back only while a later month is shown, so the view never goes before the current
        // month.
        if(mMinMonth < mCurMonthFlag){
            mCurMonthFlag--;
            addGridView();
            mJumpMonth--;
            mCalendarAdapter = new AdaGridView(this,mUnRentDayList, mJumpMonth, mJumpYear,
                    mCurrentYear, mCurrentMonth, mCurrentDay);
            mGridView.setAdapter(mCalendarAdapter);
            addTextToTopTextView(mTvCurrentMonth);
            mViewFlipper.addView(mGridView,gvFlag+1);
            mViewFlipper.setInAnimation(AnimationUtils.loadAnimation(this,R.anim.push_right_in));
            mViewFlipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.push_right_out));
            // With two children and index 0 shown, showPrevious wraps around to the new grid at
            // index 1 before index 0 is dropped.
            mViewFlipper.showPrevious();
            mViewFlipper.removeViewAt(0);
        }
    }

    /**
     * Header text such as "2024年3月" plus a tab, taken from the adapter's shown year and month
     * strings.
     */
    public void addTextToTopTextView(TextView view){
        StringBuffer textDate = new StringBuffer();
        textDate.append(mCalendarAdapter.getShowYear()).append("年").append(
                mCalendarAdapter.getShowMonth()).append("月").append("\t");
        view.setText(textDate);
    }

    private void addGridView(){
        LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        WindowManager windowManager = getWindowManager();
        Display display = windowManager.getDefaultDisplay();
        int Width = display.getWidth();
        int Height = display.getHeight();
        mGridView = new GridView(this);
        // Seven columns, one per weekday, matching the 42 cells (six weeks) AdaGridView supplies.
        mGridView.setNumColumns(7);
        mGridView.setColumnWidth(40);
        if(Width == 720 && Height == 1280){
            mGridView.setColumnWidth(40);
        }
        mGridView.setGravity(Gravity.CENTER_VERTICAL);
        mGridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
        mGridView.setVerticalSpacing(1);
        mGridView.setHorizontalSpacing(1);
        // Touches go to the gesture detector so a horizontal fling switches months; when it
        // returns false the grid still handles the touch, so item clicks keep working.
        mGridView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                return mGestureDetector.onTouchEvent(event);
            }
        });

        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent,View view,int position,long id) {
                // Cells in [startPosition, endPosition) belong to the shown month; the others are
                // days of the months around it.
                int startPosition = mCalendarAdapter.getStartPositon();
                int endPosition = mCalendarAdapter.getEndPosition();

                String scheduleDay = mCalendarAdapter.getDateByClickItem(position).split("\\.")[0];
                String scheduleYear = mCalendarAdapter.getShowYear();
                String scheduleMonth = mCalendarAdapter.getShowMonth();

                // Built unpadded, e.g. "2024-3-5", because the adapter's year, month and day
                // strings carry no leading zeros; this is the form looked up in mUnRentDayList.
                String clickedDayStr = scheduleYear +"-"+ scheduleMonth+"-" + scheduleDay;

                Date t_date = CalendarUtil.getDateFromDayLevelString(clickedDayStr);

                if (mUnRentDayList.contains(clickedDayStr)) {
                //do not change anything when the day is not rentable
                } else {
                    // endPosition is the first cell after the shown month
                    if (position >= startPosition && position < endPosition) {
                        if (startPosition <= position && position < endPosition) {
                            // Days that CompareUtil reports as before CalendarUtil.getCurrentDate
                            // cannot be chosen.
                            if (CompareUtil.isDate1BeforeDate2(t_date,
                                    CalendarUtil.getCurrentDate())) {
                                //do nothing if the day is earlier than today
                            } else {
                                String t_day = scheduleDay;
                                String t_month = scheduleMonth;

                                // The stored date is zero-padded, so day 5 of March 2024 becomes
                                // "2024-03-05", while the shown text keeps "2024 年 3 月 5 日".
                                if (t_day.length() == 1)
                                    t_day = "0" + t_day;
                                if (t_month.length() == 1)
                                    t_month = "0" + t_month;

                                // Only the clicked cell's view is painted; the adapter keeps no
                                // record of the choice, so getView clears the highlight if it
                                // redraws that cell.
                                view.setBackgroundDrawable(new ColorDrawable(Color.rgb(0, 153, 204)));

                                mSelectedDateEntity.setSelectedDate(scheduleYear +"-"+ t_month + "-" + t_day);

                                mSelsectedString = "您选择的时间为 : " + scheduleYear +" 年 "
                                        + scheduleMonth + " 月 "+ scheduleDay + " 日 ";

                                mSelectedDataTextView.setText(mSelsectedString);
                            }

                        }

                        // Prefix for rebuilding each in-month day's unrentable key, e.g. "2024-3-"
                        // plus "12".
                        String t_string = scheduleYear+ "-" + scheduleMonth + "-";
                        // Paints every other in-month cell white to clear an earlier highlight,
                        // leaving unrentable days with the colour the adapter gave them. Nothing
                        // is repainted when the clicked day lies before today. Only the cells on
                        // screen are children, counted from the first one shown.
                        for (int index = startPosition; index < endPosition; index++) {
                            String day_str = mCalendarAdapter.getDateByClickItem(index).split("\\.")[0];

                            if (position != index) {
                                if (CompareUtil.isDate1BeforeDate2(t_date,CalendarUtil.getCurrentDate())) {
                                    //do not change the colors when the clicked day is earlier than today
                                } else {
                                    if (mUnRentDayList.contains(t_string + day_str)) {
                                        //do not change anything when the day is not rentable
                                    } else if (mGridView.getChildAt(index - mGridView.getFirstVisiblePosition()) != null) {
                                        mGridView.getChildAt(index - mGridView.getFirstVisiblePosition()).
                                                setBackgroundDrawable(new ColorDrawable(Color.rgb(255,255,255)));
                                    }

                                }

                            }

                        }

                        // getCurrentDayPosition is -1 when today is not in the shown month, and
                        // getChildAt returns null for an index outside the cells on screen. So the
                        // today colour is restored only when today is in this grid and shown.
                        if (mGridView.getChildAt(mCalendarAdapter.getCurrentDayPosition() - mGridView.getFirstVisiblePosition()) != null) {
                            mGridView.getChildAt(mCalendarAdapter.getCurrentDayPosition() - mGridView.getFirstVisiblePosition())
                                    .setBackgroundDrawable(new ColorDrawable(Color.rgb(153, 204, 204)));
                        }

                    }

                }
            }
        });
        mGridView.setLayoutParams(params);
    }

    private void setListener() {
        mImgPrevMonth.setOnClickListener(this);
        mImgNextMonth.setOnClickListener(this);
        mBtnComfirm.setOnClickListener(this);
        mBtnCancel.setOnClickListener(this);
        mBtnSetHour.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Both arrow buttons pass mGvFlag, which is 0, so they share the flipper handling of the
        // fling path.
        switch (v.getId()) {
            case R.id.prevMonth:
                enterPrevMonth(mGvFlag);
                break;
            case R.id.nextMonth:
                enterNextMonth(mGvFlag);
                break;
            case R.id.set_rent_time_hour:
                // Shows the bottom button row before opening the hour dialog.
                mLinearLayout.setVisibility(View.VISIBLE);
                setHourButtonClicked();
                break;
            case R.id.set_rent_time_confirm:
                confirmButtonClicked();
                break;
            case R.id.set_rent_time_cancel:
                cancelButtonClicked();
                break;
            default:
                break;
        }
    }

    private void confirmButtonClicked() {
        // Publishes the selection under "select_time", the key the entity type was read from in
        // onCreate. The caller finds a SelectedDateEntity there instead of the string it stored.
        // Its date or hour may still be unset if none was picked.
        IntentHelper.addObjectForKey("select_time",mSelectedDateEntity);
        setResult(RESULT_OK);
        finish();
    }

    private void cancelButtonClicked() {
        // Leaves IntentHelper untouched, so nothing chosen here reaches the caller.
        setResult(RESULT_CANCELED);
        finish();
    }

    private void setHourButtonClicked() {
        // Final so the row click handler can map a position back to its time string.
        final ArrayList<String> timeStrArr = CalendarUtil.getTimeStringArray();
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_1);
        for(String str:timeStrArr){
            arrayAdapter.add(str);
        }

        final MaterialDialog materialDialog = new MaterialDialog(this);
        final ListView listView = new ListView(this);
        listView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Add padding
        final float scale = getResources().getDisplayMetrics().density;
        // Converts 8dp to pixels, rounded to the nearest pixel; at density 2.0 this is (int) 16.5
        // = 16.
        int dpAsPixels = (int) (8 * scale + 0.5f);
        listView.setPadding(0, dpAsPixels, 0, dpAsPixels);

        listView.setDividerHeight(1);
        listView.setAdapter(arrayAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                view.setBackgroundDrawable(new ColorDrawable(Color.rgb(51, 204, 63)));
                // The body runs once for each on-screen row other than the clicked one. Each run
                // stores and shows the clicked row's time and dismisses the dialog, so the store
                // happens whenever the list shows another row.
                for (int counter = 0; counter < listView.getChildCount(); counter++){
                    if (counter != position){
                        mSelectedDateEntity.setSelectedHour(timeStrArr.get(position));
                        mSelectedHourTextView.setText(timeStrArr.get(position));
                        materialDialog.dismiss();
                    }
                }
            }
        });
        materialDialog.setTitle("选择具体时间");
        materialDialog.setContentView(listView);
        materialDialog.show();
    }

    /**
     * Turns a horizontal fling of more than 120 pixels into a month change. Moving left shows the
     * next month (start x 400, end x 250 gives 150, above 120); moving right shows the previous
     * month.
     */
    private class MyGestureListener extends GestureDetector.SimpleOnGestureListener{
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,float velocityY) {
            // Always 0, the same base the arrow buttons use.
            int gvFlag = 0;
            if (e1.getX() - e2.getX() > 120) {
                enterNextMonth(gvFlag);
                return true;
            }else if (e1.getX() - e2.getX() < -120) {
                enterPrevMonth(gvFlag);
                return true;
            }
            // Shorter or mostly vertical flings return false, so they are not treated as handled.
            return false;
        }
    }
}
