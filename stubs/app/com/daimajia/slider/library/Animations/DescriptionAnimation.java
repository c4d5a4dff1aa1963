/*
 * Stand-in for the image slider's DescriptionAnimation (com.daimajia.slider.library.Animations):
 * fades a slide in as it comes into view.
 */
package com.daimajia.slider.library.Animations;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

public class DescriptionAnimation implements BaseAnimationInterface {

	@Override
	public void onNextItemAppear(View view) {
		Animation fadeIn = new AlphaAnimation(0f, 1f);
		fadeIn.setDuration(400);
		view.startAnimation(fadeIn);
	}
}
