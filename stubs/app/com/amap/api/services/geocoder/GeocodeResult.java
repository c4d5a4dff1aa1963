/*
 * Stand-in for the search SDK's GeocodeResult (com.amap.api.services.geocoder): the places found
 * for a GeocodeQuery.
 */
package com.amap.api.services.geocoder;

import java.util.List;

public class GeocodeResult {
	private final List<GeocodeAddress> mAddressList;

	GeocodeResult(List<GeocodeAddress> addressList) {
		mAddressList = addressList;
	}

	public List<GeocodeAddress> getGeocodeAddressList() {
		return mAddressList;
	}
}
