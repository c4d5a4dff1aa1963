/*
 * Stand-in for the map SDK's CameraUpdateFactory (com.amap.api.maps): makes the CameraUpdates the
 * code passes to AMap.
 */
package com.amap.api.maps;

import com.amap.api.maps.model.LatLng;

public class CameraUpdateFactory {

	public static CameraUpdate zoomTo(float zoom) {
		return new CameraUpdate(null, zoom);
	}

	public static CameraUpdate changeLatLng(LatLng target) {
		return new CameraUpdate(target, Float.NaN);
	}

	public static CameraUpdate newLatLngZoom(LatLng target, float zoom) {
		return new CameraUpdate(target, zoom);
	}
}
