/*
 * Stand-in for the image slider's BaseAnimationInterface (com.daimajia.slider.library.Animations):
 * what SliderLayout runs on a slide as it comes into view.
 */
package com.daimajia.slider.library.Animations;

import android.view.View;

public interface BaseAnimationInterface {

	void onNextItemAppear(View view);
}
