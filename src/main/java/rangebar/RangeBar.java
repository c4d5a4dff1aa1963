/*
 * onMeasure sizes the view from a 250 by 50 dp default within the parent's limits. onDraw lays the
 * ticks between insets of one thumb radius, so the thumb circle is not cut off at either end.
 * onTouchEvent snaps each touch to the nearest tick and redraws. mRightIndex is the only state;
 * nothing notifies a listener, so callers read getRightIndex when they need it.
 */
package rangebar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A bar of TICK_COUNT ticks. The range starts at the first tick and ends at the right thumb, which
 * the user puts on a tick by touch; it starts on the last tick.
 */
public class RangeBar extends View {
    private static final int TICK_COUNT = 5;
    private static final float DEFAULT_WIDTH_DP = 250f;
    private static final float DEFAULT_HEIGHT_DP = 50f;
    private static final float THUMB_RADIUS_DP = 12f;
    private static final float TICK_HEIGHT_DP = 12f;

    private final Paint mBarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mRangePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mDensity;
    /**
     * The thumb starts on the last tick, so the whole bar is in range until the user moves it.
     */
    private int mRightIndex = TICK_COUNT - 1;

    public RangeBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDensity = getResources().getDisplayMetrics().density;
        mBarPaint.setColor(Color.LTGRAY);
        mBarPaint.setStrokeWidth(2 * mDensity);
        mRangePaint.setColor(Color.rgb(255, 153, 0));
        mRangePaint.setStrokeWidth(4 * mDensity);
    }

    /**
     * The tick of the right thumb, 0 to TICK_COUNT - 1.
     */
    public int getRightIndex() {
        return mRightIndex;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(measure(widthMeasureSpec, DEFAULT_WIDTH_DP * mDensity),
                measure(heightMeasureSpec, DEFAULT_HEIGHT_DP * mDensity));
    }

    private static int measure(int measureSpec, float defaultSize) {
        int size = MeasureSpec.getSize(measureSpec);
        switch (MeasureSpecMode.getMode(measureSpec)) {
            case EXACTLY:
                return size;
            case AT_MOST:
                // AT_MOST takes the default size unless the parent allows less.
                return Math.min((int) defaultSize, size);
            default:
                return (int) defaultSize;
        }
    }

    private float getTickX(int index) {
        float left = getPaddingLeft() + THUMB_RADIUS_DP * mDensity;
        float right = getWidth() - getPaddingRight() - THUMB_RADIUS_DP * mDensity;
        // Ticks are evenly spaced between the inset ends. With a width of 500 px, no padding and
        // density 2, the ends are 24 and 476, so tick 2 sits at 24 + 452 * 2 / 4 = 250.
        return left + (right - left) * index / (TICK_COUNT - 1);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float y = getHeight() / 2f;
        float tickHalf = TICK_HEIGHT_DP * mDensity / 2;
        canvas.drawLine(getTickX(0), y, getTickX(TICK_COUNT - 1), y, mBarPaint);
        for (int i = 0; i < TICK_COUNT; i++) {
            canvas.drawLine(getTickX(i), y - tickHalf, getTickX(i), y + tickHalf, mBarPaint);
        }
        canvas.drawLine(getTickX(0), y, getTickX(mRightIndex), y, mRangePaint);
        canvas.drawCircle(getTickX(mRightIndex), y, THUMB_RADIUS_DP * mDensity, mRangePaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled bar returns false, so its touches go on to the parent.
        if (!isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // keeps a scrolling parent from taking the drag
                getParent().requestDisallowInterceptTouchEvent(true);
            // ACTION_DOWN falls through, so a tap moves the thumb at once. With ends at 24 and 476
            // the step is 113, so a touch at x 300 gives 276 / 113 = 2.44, rounded to tick 2.
            // Touches beyond either end clamp to 0 or 4.
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                float step = (getTickX(TICK_COUNT - 1) - getTickX(0)) / (TICK_COUNT - 1);
                int index = Math.round((event.getX() - getTickX(0)) / step);
                mRightIndex = Math.max(0, Math.min(TICK_COUNT - 1, index));
                invalidate();
                // Returning true on DOWN keeps the rest of the gesture coming to this view.
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
}
