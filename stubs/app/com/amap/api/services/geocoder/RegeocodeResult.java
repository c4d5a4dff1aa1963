/*
 * Stand-in for the search SDK's RegeocodeResult (com.amap.api.services.geocoder): the answer to a
 * RegeocodeQuery.
 */
package com.amap.api.services.geocoder;

public class RegeocodeResult {
	private final RegeocodeAddress mAddress;

	RegeocodeResult(RegeocodeAddress address) {
		mAddress = address;
	}

	public RegeocodeAddress getRegeocodeAddress() {
		return mAddress;
	}
}
