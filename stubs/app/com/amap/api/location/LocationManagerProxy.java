/*
 * Stand-in for the location SDK's LocationManagerProxy (com.amap.api.location): hands on the fixes
 * of Android's LocationManager (the device) to each AMapLocationListener as an AMapLocation.
 */
package com.amap.api.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class LocationManagerProxy {
	private static final String LOG_TAG = LocationManagerProxy.class.getName();
	private static LocationManagerProxy sInstance;
	private final Context mContext;
	private final LocationManager mLocationManager;
	private final Map<AMapLocationListener, LocationListener> mListeners = new HashMap<AMapLocationListener, LocationListener>();

	private LocationManagerProxy(Context context) {
		mContext = context;
		mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public static synchronized LocationManagerProxy getInstance(Context context) {
		if (sInstance == null || sInstance.mContext != context.getApplicationContext()) {
			sInstance = new LocationManagerProxy(context.getApplicationContext());
		}
		return sInstance;
	}

	/** Called on a thread with a Looper (the main thread); the fixes arrive on it. */
	public void requestLocationUpdates(String provider, long minTime, float minDistance, final AMapLocationListener listener) {
		removeUpdates(listener);
		LocationListener forward = new LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				listener.onLocationChanged(new AMapLocation(location));
			}
		};
		mListeners.put(listener, forward);
		String[] providers = LocationProviderProxy.AMapNetwork.equals(provider)
				? new String[] {LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER}
				: new String[] {provider};
		for (String name : providers) {
			try {
				mLocationManager.requestLocationUpdates(name, minTime, minDistance, forward);
			} catch (RuntimeException e) { // no such provider, or no location permission
				Log.w(LOG_TAG, "no updates from provider " + name, e);
			}
		}
	}

	public void requestLocationData(String provider, long minTime, float minDistance, AMapLocationListener listener) {
		requestLocationUpdates(provider, minTime, minDistance, listener);
	}

	public void removeUpdates(AMapLocationListener listener) {
		LocationListener forward = mListeners.remove(listener);
		if (forward != null) {
			mLocationManager.removeUpdates(forward);
		}
	}

	public void destroy() {
		for (AMapLocationListener listener : new ArrayList<AMapLocationListener>(mListeners.keySet())) {
			removeUpdates(listener);
		}
		synchronized (LocationManagerProxy.class) {
			if (sInstance == this) {
				sInstance = null;
			}
		}
	}

	/** The misspelled name the code also calls. */
	public void destory() {
		destroy();
	}
}
