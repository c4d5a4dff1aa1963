/*
 * Stand-in for the location SDK's AMapLocation (com.amap.api.location): a fix of Android's
 * LocationManager as LocationManagerProxy hands it on.
 */
package com.amap.api.location;

import android.location.Location;

public class AMapLocation extends Location {

	public AMapLocation(Location location) {
		super(location);
	}
}
