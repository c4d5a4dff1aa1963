/*
 * Stand-in for the map SDK's CameraPosition (com.amap.api.maps.model): where the map's camera is.
 */
package com.amap.api.maps.model;

public class CameraPosition {
	public final LatLng target;
	public final float zoom;

	public CameraPosition(LatLng target, float zoom) {
		this.target = target;
		this.zoom = zoom;
	}
}
