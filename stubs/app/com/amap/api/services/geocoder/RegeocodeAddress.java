/*
 * Stand-in for the search SDK's RegeocodeAddress (com.amap.api.services.geocoder): the address
 * given for a RegeocodeQuery's point.
 */
package com.amap.api.services.geocoder;

public class RegeocodeAddress {
	private final String mFormatAddress;

	RegeocodeAddress(String formatAddress) {
		mFormatAddress = formatAddress;
	}

	public String getFormatAddress() {
		return mFormatAddress;
	}
}
