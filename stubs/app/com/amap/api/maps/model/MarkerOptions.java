/*
 * Stand-in for the map SDK's MarkerOptions (com.amap.api.maps.model): what AMap.addMarker makes a
 * Marker from. The plain MapView lists markers as text, so icon, anchor, dragging and animation
 * period change nothing.
 */
package com.amap.api.maps.model;

public class MarkerOptions {
	LatLng position;
	String title;

	public MarkerOptions position(LatLng position) {
		this.position = position;
		return this;
	}

	public MarkerOptions title(String title) {
		this.title = title;
		return this;
	}

	public MarkerOptions icon(BitmapDescriptor icon) {
		return this;
	}

	public MarkerOptions anchor(float u, float v) {
		return this;
	}

	public MarkerOptions draggable(boolean draggable) {
		return this;
	}

	public MarkerOptions period(int period) {
		return this;
	}
}
