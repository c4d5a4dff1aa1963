/*
 * Stand-in for the image slider's SliderLayout (com.daimajia.slider.library), in the modified form
 * the code calls (OnClickEventListener, setOnClickEventListener, resetClickState): shows one slide
 * at a time, moves to the next one every duration (a Handler, while attached to a window), marks
 * the shown slide with a row of dots, and reports the first tap to the click listener until
 * resetClickState().
 */
package com.daimajia.slider.library;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.daimajia.slider.library.Animations.BaseAnimationInterface;
import com.daimajia.slider.library.SliderTypes.BaseSliderView;

public class SliderLayout extends FrameLayout {
	private final ViewAnimator mPages;
	private final TextView mIndicator;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private long mDuration = 4000;
	private BaseAnimationInterface mAnimation;
	private OnClickEventListener mOnClickEventListener;
	private boolean mClicked;

	private final Runnable mNext = new Runnable() {
		@Override
		public void run() {
			if (mPages.getChildCount() > 1) {
				mPages.showNext();
				updateIndicator();
				if (mAnimation != null) {
					mAnimation.onNextItemAppear(mPages.getCurrentView());
				}
			}
			mHandler.postDelayed(this, mDuration);
		}
	};

	public SliderLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPages = new ViewAnimator(context);
		addView(mPages, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		mIndicator = new TextView(context);
		mIndicator.setVisibility(GONE);
		addView(mIndicator, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!mClicked && mOnClickEventListener != null) {
					mClicked = true;
					mOnClickEventListener.handleOnClickEvent();
				}
			}
		});
	}

	public void addSlider(BaseSliderView slider) {
		mPages.addView(slider.getView(), new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		updateIndicator();
	}

	public void removeAllSliders() {
		mPages.removeAllViews();
		updateIndicator();
	}

	/** Accordion: the next slide unfolds from the left edge as the shown one folds into the right edge. */
	public void setPresetTransformer(Transformer transformer) {
		Animation in = new ScaleAnimation(0f, 1f, 1f, 1f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f);
		Animation out = new ScaleAnimation(1f, 0f, 1f, 1f, Animation.RELATIVE_TO_SELF, 1f, Animation.RELATIVE_TO_SELF, 0f);
		in.setDuration(500);
		out.setDuration(500);
		mPages.setInAnimation(in);
		mPages.setOutAnimation(out);
	}

	public void setPresetIndicator(PresetIndicators indicator) {
		((LayoutParams) mIndicator.getLayoutParams()).gravity = indicator.gravity;
		mIndicator.setVisibility(VISIBLE);
		mIndicator.requestLayout();
	}

	public void setCustomAnimation(BaseAnimationInterface animation) {
		mAnimation = animation;
	}

	/** Milliseconds each slide stays. */
	public void setDuration(long duration) {
		mDuration = duration;
		mHandler.removeCallbacks(mNext);
		if (getWindowToken() != null) {
			mHandler.postDelayed(mNext, mDuration);
		}
	}

	public void setOnClickEventListener(OnClickEventListener listener) {
		mOnClickEventListener = listener;
	}

	/** Lets the next tap be reported again. */
	public void resetClickState() {
		mClicked = false;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		mHandler.removeCallbacks(mNext);
		mHandler.postDelayed(mNext, mDuration);
	}

	@Override
	protected void onDetachedFromWindow() {
		mHandler.removeCallbacks(mNext);
		super.onDetachedFromWindow();
	}

	private void updateIndicator() {
		StringBuilder dots = new StringBuilder();
		for (int k = 0; k < mPages.getChildCount(); k++) {
			dots.append(k == mPages.getDisplayedChild() ? "●" : "○");
		}
		mIndicator.setText(dots);
	}

	public interface OnClickEventListener {
		void handleOnClickEvent();
	}

	public enum Transformer {
		Accordion
	}

	public enum PresetIndicators {
		Center_Bottom(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);

		final int gravity;

		PresetIndicators(int gravity) {
			this.gravity = gravity;
		}
	}
}
