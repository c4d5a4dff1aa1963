/*
 * Stand-in for the search SDK's GeocodeSearch (com.amap.api.services.geocoder): geocoding through
 * Android's Geocoder when the device has one, off the main thread, answering on the main thread with
 * rCode 0. A point the Geocoder cannot name is answered with the point itself; a name it cannot
 * find, with an empty list.
 */
package com.amap.api.services.geocoder;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.amap.api.services.core.LatLonPoint;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GeocodeSearch {
	private static final String LOG_TAG = GeocodeSearch.class.getName();
	public static final String AMAP = "amap";
	private final Context mContext;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private OnGeocodeSearchListener mListener;

	public GeocodeSearch(Context context) {
		mContext = context.getApplicationContext();
	}

	public void setOnGeocodeSearchListener(OnGeocodeSearchListener listener) {
		mListener = listener;
	}

	public void getFromLocationNameAsyn(final GeocodeQuery query) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				final List<GeocodeAddress> found = new ArrayList<GeocodeAddress>();
				for (Address address : lookUp(query.locationName, null)) {
					if (address.hasLatitude() && address.hasLongitude()) {
						String line = address.getAddressLine(0);
						found.add(new GeocodeAddress(new LatLonPoint(address.getLatitude(), address.getLongitude()),
								line != null ? line : query.locationName));
					}
				}
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						if (mListener != null) {
							mListener.onGeocodeSearched(new GeocodeResult(found), 0);
						}
					}
				});
			}
		}).start();
	}

	public void getFromLocationAsyn(final RegeocodeQuery query) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				List<Address> found = lookUp(null, query.point);
				String line = found.isEmpty() ? null : found.get(0).getAddressLine(0);
				final String formatAddress = line != null ? line : query.point.toString();
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						if (mListener != null) {
							mListener.onRegeocodeSearched(new RegeocodeResult(new RegeocodeAddress(formatAddress)), 0);
						}
					}
				});
			}
		}).start();
	}

	/** By name when name is given, else by point; empty without a Geocoder or on its failure. */
	private List<Address> lookUp(String name, LatLonPoint point) {
		List<Address> found = null;
		if (Geocoder.isPresent()) {
			Geocoder geocoder = new Geocoder(mContext);
			try {
				found = name != null ? geocoder.getFromLocationName(name, 1)
						: geocoder.getFromLocation(point.getLatitude(), point.getLongitude(), 1);
			} catch (IOException e) {
				Log.w(LOG_TAG, "geocoder failed", e);
			}
		}
		return found != null ? found : Collections.<Address>emptyList();
	}

	public interface OnGeocodeSearchListener {
		/** rCode 0: success */
		void onGeocodeSearched(GeocodeResult result, int rCode);

		void onRegeocodeSearched(RegeocodeResult result, int rCode);
	}
}
