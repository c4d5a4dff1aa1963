/*
 * Stand-in for the map SDK's UiSettings (com.amap.api.maps): the plain MapView has no buttons,
 * controls or gestures, so these settings change nothing.
 */
package com.amap.api.maps;

public class UiSettings {

	public void setMyLocationButtonEnabled(boolean enabled) {
	}

	public void setTiltGesturesEnabled(boolean enabled) {
	}

	public void setScaleControlsEnabled(boolean enabled) {
	}

	public void setZoomControlsEnabled(boolean enabled) {
	}
}
