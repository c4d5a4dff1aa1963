/*
 * Stand-in for the map SDK's Marker (com.amap.api.maps.model): a marker on an AMap, made by
 * AMap.addMarker; the MapView shows it as a line with its title and shows its info window below.
 */
package com.amap.api.maps.model;

import com.amap.api.maps.AMap;

public class Marker {
	private final AMap mMap;
	private final LatLng mPosition;
	private final String mTitle;
	private Object mObject;

	public Marker(AMap map, MarkerOptions options) {
		mMap = map;
		mPosition = options.position;
		mTitle = options.title;
	}

	public LatLng getPosition() {
		return mPosition;
	}

	public String getTitle() {
		return mTitle;
	}

	public void setObject(Object object) {
		mObject = object;
	}

	public Object getObject() {
		return mObject;
	}

	public void hideInfoWindow() {
		mMap.hideInfoWindow(this);
	}
}
