/*
 * Stand-in for the search SDK's GeocodeQuery (com.amap.api.services.geocoder): a place name to
 * find; Android's Geocoder takes no city, so the city is not used.
 */
package com.amap.api.services.geocoder;

public class GeocodeQuery {
	final String locationName;

	public GeocodeQuery(String locationName, String city) {
		this.locationName = locationName;
	}
}
