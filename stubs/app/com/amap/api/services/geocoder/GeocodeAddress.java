/*
 * Stand-in for the search SDK's GeocodeAddress (com.amap.api.services.geocoder): one place found
 * for a GeocodeQuery.
 */
package com.amap.api.services.geocoder;

import com.amap.api.services.core.LatLonPoint;

public class GeocodeAddress {
	private final LatLonPoint mPoint;
	private final String mFormatAddress;

	GeocodeAddress(LatLonPoint point, String formatAddress) {
		mPoint = point;
		mFormatAddress = formatAddress;
	}

	public LatLonPoint getLatLonPoint() {
		return mPoint;
	}

	public String getFormatAddress() {
		return mFormatAddress;
	}
}
