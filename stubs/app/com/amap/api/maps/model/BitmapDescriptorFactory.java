/*
 * Stand-in for the map SDK's BitmapDescriptorFactory (com.amap.api.maps.model): makes marker icons
 * (which the plain MapView does not draw).
 */
package com.amap.api.maps.model;

public class BitmapDescriptorFactory {

	public static BitmapDescriptor fromResource(int resId) {
		return new BitmapDescriptor();
	}

	public static BitmapDescriptor defaultMarker(float hue) {
		return new BitmapDescriptor();
	}
}
