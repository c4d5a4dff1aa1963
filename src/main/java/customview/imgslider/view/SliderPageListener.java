/*
 * Builds an auto-advancing image slider with one page and one indicator dot for each entry of a
 * JSON array. initView hands the pages and the array to SliderAdapter, then starts a Timer whose
 * task computes the next index and posts it to a main-thread Handler. The Handler moves the
 * current dot and the ViewPager. onPageSelected then resets the counter so the next tick follows
 * the page actually shown. A disabled dot marks the current page. The calls go in this order:
 * constructor, initView, and releaseAllRes to stop the timer and drop queued messages.
 */
package customview.imgslider.view;

import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cyralin.base2.R;

import customview.imgslider.adapter.SliderAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;

import util.CustomLog;

/**
 * 使用初始化,如下:
 * <p/>
 * 先使用构造函数:
 * SliderPageListener slider_listener = new SliderPageListener(false, getActivity().getLayoutInflater(), timeDuration);
 * 再使用initView函数传入JSONArray值:
 * View slider_view = slider_listener.initView(JSONArray);
 * 最后在ACTIVITY的主界面添加如下代码:
 * container.addView(slider_view, 0);
 */

//广告页ADVERTISE动态更换+ 手动换页功能类
public class SliderPageListener implements ViewPager.OnPageChangeListener {
    private static final String LOG_TAG = SliderPageListener.class.getName();
    /**
     * Tags the messages posted by the timer task, and the Handler acts only on this value.
     */
    private static final int MSG_WHAT = 0xFFFF;

    //指示点
    private ImageView[] mDotArray;
    //每当前选择页面
    private int mCurrentIndex;
    private ViewPager mViewPager;
    List<View> mViewList;
    /**
     * Written by the Timer thread and by onPageSelected on the main thread; volatile makes each
     * write visible to the other thread.
     */
    volatile int mCounter = 0;
    Timer mTimer;
    TimerTask mTimerTask;
    private LayoutInflater mInflater;

    private boolean mIsFitXY;

    private int mTimeDuration;

    /**
     * timeDuration is the auto-advance period in milliseconds. It must be positive, because
     * Timer.schedule rejects a period of zero or less.
     */
    public SliderPageListener(boolean isFitXY, LayoutInflater inflater, int timeDuration) {
        mIsFitXY = isFitXY;
        mInflater = inflater;
        mTimeDuration = timeDuration;
    }

    public View initView(final JSONArray advertiseArray) {
        View sliderView = mInflater.inflate(R.layout.slider_board, null);
        mViewPager = (ViewPager) sliderView.findViewById(R.id.slider_viewpager);

        // This listener both drives the pager and hears its page changes.
        mViewPager.setOnPageChangeListener(this);
        mViewList = new ArrayList<>();

        //放置点的组件
        LinearLayout slider_linear = (LinearLayout) sliderView.findViewById(R.id.slider_linear);

        //每条广告添加一个页面和一个指示点
        for (int i = 0; i < advertiseArray.length(); i++) {
            if (mIsFitXY) {
                mViewList.add(mInflater.inflate(R.layout.slider_item_fitxy, null));
            } else {
                mViewList.add(mInflater.inflate(R.layout.slider_item_fitcenter, null));
            }
            //create dot img label
            slider_linear.addView(mInflater.inflate(R.layout.slider_board_dot, null));
        }

        initDots(sliderView, slider_linear);

        SliderAdapter sliderAdapter = new SliderAdapter(mViewList, advertiseArray);

        // Keeps up to three pages on each side of the current one alive.
        mViewPager.setOffscreenPageLimit(3);
        mViewPager.setAdapter(sliderAdapter);
        ///////////////////////////////////////////////////////////////////////////////
        mTimer = new Timer();
        //定时切换到下一页
        mTimerTask = new TimerTask() {
            @Override
            public void run() {
                // For example, with 4 ads and a counter of 5, position 1 is posted and the counter
                // becomes 6.
                int position = mCounter % advertiseArray.length();
                ++mCounter;
                // The task runs on the Timer's own thread, so the UI changes go through mHandler
                // to the main thread.
                Message msg = Message.obtain();
                msg.what = MSG_WHAT;
                msg.obj = position;
                if (mHandler != null) {
                    mHandler.sendMessage(msg);
                } else {
                    CustomLog.error(LOG_TAG, "mHandler is null");
                }
            }
        };
        // The first tick runs at once and shows page 0, and later ticks follow every mTimeDuration
        // ms.
        mTimer.schedule(mTimerTask, 0, mTimeDuration);
        return sliderView;
    }


    //初始化dots
    private void initDots(View slider_indicator, LinearLayout slider_linear) {
        // The first N children of slider_linear are taken as the dots, in the order added, so the
        // layout must not put other children before them.
        mDotArray = new ImageView[mViewList.size()];
        for (int i = 0; i < mViewList.size(); i++) {
            mDotArray[i] = (ImageView) slider_linear.getChildAt(i);
            mDotArray[i].setEnabled(true);
        }

        mCurrentIndex = 0;
        // Page 0 starts as current, so its dot starts disabled.
        mDotArray[mCurrentIndex].setEnabled(false);
    }

    /**
     * Built during construction on the looper of the constructing thread, which must therefore
     * have one, as the main thread does.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_WHAT:
                    // The task boxed its int into an Integer.
                    int position = (Integer) msg.obj;
                    setCurrentDot(position);
                    mViewPager.setCurrentItem(position);
                    break;
            }
        }
    };

    //设置当前指示点
    private void setCurrentDot(int position) {
        // Ignores positions out of range and the current one. For example, if current is 2 and 2
        // arrives, nothing changes.
        if (position < 0 || position > mViewList.size() - 1 || mCurrentIndex == position) {
            return;
        }

        // Swaps the marker: the new dot is disabled and the old one enabled again.
        mDotArray[position].setEnabled(false);
        mDotArray[mCurrentIndex].setEnabled(true);
        mCurrentIndex = position;
    }

    /*********************************OnPageChangeListener********************************/

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // Resyncs the timer with the shown page, whether the timer or a swipe moved there. Example:
        // after page 1 is shown the counter is 2, so the next tick moves to page 2.
        mCounter = position + 1;
        setCurrentDot(position);
    }

    /**
     * Must come after initView, because it uses the timer and task made there. Clearing mHandler
     * makes a tick already running log an error instead of posting.
     */
    public void releaseAllRes() {
        mTimer.cancel();
        mTimer = null;
        mTimerTask.cancel();
        mTimerTask = null;
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
        mHandler = null;
    }
}
