/*
 * Stand-in for the location SDK's LocationProviderProxy (com.amap.api.location): the provider name
 * the code passes to LocationManagerProxy (the code also writes it as the literal "lbs").
 */
package com.amap.api.location;

public class LocationProviderProxy {
	/** Network and GPS positioning together. */
	public static final String AMapNetwork = "lbs";
}
