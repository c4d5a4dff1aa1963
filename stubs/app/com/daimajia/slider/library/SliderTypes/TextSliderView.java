/*
 * Stand-in for the image slider's TextSliderView (com.daimajia.slider.library.SliderTypes): the
 * slide type the code adds; the code gives it an image only, no description text.
 */
package com.daimajia.slider.library.SliderTypes;

import android.content.Context;

public class TextSliderView extends BaseSliderView {

	public TextSliderView(Context context) {
		super(context);
	}
}
