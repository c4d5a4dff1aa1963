/*
 * Stand-in for the map SDK's CameraUpdate (com.amap.api.maps): a change of the camera's target
 * and/or zoom, made by CameraUpdateFactory and applied by AMap.
 */
package com.amap.api.maps;

import com.amap.api.maps.model.LatLng;

public class CameraUpdate {
	/** null: the target stays */
	final LatLng target;
	/** NaN: the zoom stays */
	final float zoom;

	CameraUpdate(LatLng target, float zoom) {
		this.target = target;
		this.zoom = zoom;
	}
}
