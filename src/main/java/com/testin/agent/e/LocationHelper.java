/*
 * Keeps one process-wide pair of coordinates. The constructor seeds them from the first last-known
 * fix it finds among enabled providers. Only when both coarse and fine location permission are
 * granted does it create listener f and post g on a new "location" HandlerThread after 3000 ms;
 * otherwise it logs the missing permission. getLatitude and getLongitude return 0.0 until a
 * location has been stored.
 */
package com.testin.agent.e;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.HandlerThread;

import com.testin.agent.a.CrashReporter;

import java.util.List;

public class LocationHelper {

	private static LocationHelper instance = null;

	private double latitude;
	private double longitude;

	private Location lastLocation = null;

	LocationManager locationManager;

	LocationListener locationListener;

	private LocationHelper(Context ctx) {
		locationManager = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);

		if (lastLocation == null) {
			lastLocation = getLastKnownLocation();
		}

		if (lastLocation != null) {
			updateLocation(lastLocation);
		}

		try {
			if (i.a(ctx,
					"android.permission.ACCESS_COARSE_LOCATION")
					&& i.a(ctx,
							"android.permission.ACCESS_FINE_LOCATION")) {

				locationListener = new f(this);

				HandlerThread thread = new HandlerThread("location");
				thread.start();
				Handler handler = new Handler(thread.getLooper());

				handler.postDelayed(new g(this), 3000);

			} else {
				h.a(
						"LOCATION PERMISSION is missing!!!");
			}
		} catch (Exception ex) {
			CrashReporter.logException(ex);
		}
	}

	public static LocationHelper getInstance(Context ctx) {
		if (instance == null) {
			instance = new LocationHelper(ctx);
		}
		return instance;
	}

	void updateLocation(Location location) {
		latitude = location.getLatitude();
		longitude = location.getLongitude();
	}

	/**
	 * Scans enabled providers from the end of the list backwards and keeps the first non-null fix;
	 * returns null when no provider has one or when the permission is refused.
	 */
	private Location getLastKnownLocation() {
		Location bestLocation = null;
		try {
			List<String> availableProviders = locationManager.getProviders(true);
			for (int i = availableProviders.size() - 1; i >= 0; i--) {
				bestLocation = locationManager.getLastKnownLocation(availableProviders.get(i));
				if (bestLocation != null)
					break;
			}
		} catch (SecurityException ex) {
			h.a("Permission denied for fetching last known GPS location (ACCESS_FINE_LOCATION)");
		}
		return bestLocation;
	}

	/**
	 * Prefers fine accuracy and low power, allows cost and skips altitude and bearing, looking
	 * only at enabled providers; the result may be null when none is available.
	 */
	final String getBestProviderName() {
		Criteria criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_FINE);
		criteria.setAltitudeRequired(false);
		criteria.setBearingRequired(false);
		criteria.setCostAllowed(true);
		criteria.setPowerRequirement(Criteria.POWER_LOW);
		return locationManager.getBestProvider(criteria, true);
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}
}
