/*
 * Stand-in for the image slider's BaseSliderView (com.daimajia.slider.library.SliderTypes): one
 * slide, showing its image loaded with Volley.
 */
package com.daimajia.slider.library.SliderTypes;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;
import android.view.View;
import android.widget.ImageView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.android.volley.toolbox.Volley;

public abstract class BaseSliderView {
	private static ImageLoader sImageLoader;
	private final Context mContext;
	private String mUrl;
	private ScaleType mScaleType = ScaleType.Fit;

	protected BaseSliderView(Context context) {
		mContext = context;
	}

	public BaseSliderView image(String url) {
		mUrl = url;
		return this;
	}

	public BaseSliderView setScaleType(ScaleType scaleType) {
		mScaleType = scaleType;
		return this;
	}

	/** For SliderLayout: the slide's view, which loads the image once laid out. */
	public View getView() {
		NetworkImageView image = new NetworkImageView(mContext);
		image.setScaleType(mScaleType.imageScaleType);
		image.setImageUrl(mUrl, imageLoader(mContext));
		return image;
	}

	private static synchronized ImageLoader imageLoader(Context context) {
		if (sImageLoader == null) {
			sImageLoader = new ImageLoader(Volley.newRequestQueue(context.getApplicationContext()), new ImageLoader.ImageCache() {
				private final LruCache<String, Bitmap> mCache = new LruCache<String, Bitmap>(20);

				@Override
				public Bitmap getBitmap(String url) {
					return mCache.get(url);
				}

				@Override
				public void putBitmap(String url, Bitmap bitmap) {
					mCache.put(url, bitmap);
				}
			});
			// each slide has its own image: hand each on as it arrives, not in delayed batches
			sImageLoader.setBatchedResponseDelay(0);
		}
		return sImageLoader;
	}

	public enum ScaleType {
		/** Stretched to fill the slide. */
		Fit(ImageView.ScaleType.FIT_XY);

		final ImageView.ScaleType imageScaleType;

		ScaleType(ImageView.ScaleType imageScaleType) {
			this.imageScaleType = imageScaleType;
		}
	}
}
