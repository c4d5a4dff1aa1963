/*
 * Stand-in for the search SDK's RegeocodeQuery (com.amap.api.services.geocoder): a point to name;
 * Android's Geocoder takes no radius or coordinate type, so those are not used.
 */
package com.amap.api.services.geocoder;

import com.amap.api.services.core.LatLonPoint;

public class RegeocodeQuery {
	final LatLonPoint point;

	public RegeocodeQuery(LatLonPoint point, float radius, String latLonType) {
		this.point = point;
	}
}
