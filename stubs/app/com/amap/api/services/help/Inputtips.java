/*
 * Stand-in for the search SDK's Inputtips (com.amap.api.services.help): with no place service to
 * ask, it answers on the main thread with the typed keyword itself as the one tip (none for an
 * empty keyword), rCode 0.
 */
package com.amap.api.services.help;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.AMapException;

import java.util.ArrayList;
import java.util.List;

public class Inputtips {
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final InputtipsListener mListener;

	public Inputtips(Context context, InputtipsListener listener) {
		mListener = listener;
	}

	public void requestInputtips(String keyword, String city) throws AMapException {
		if (keyword == null) {
			throw new AMapException("no keyword");
		}
		final List<Tip> tips = new ArrayList<Tip>();
		if (keyword.length() > 0) {
			tips.add(new Tip(keyword));
		}
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mListener.onGetInputtips(tips, 0);
			}
		});
	}

	public interface InputtipsListener {
		/** rCode 0: success */
		void onGetInputtips(List<Tip> tipList, int rCode);
	}
}
