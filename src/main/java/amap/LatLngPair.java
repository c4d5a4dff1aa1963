/*
 * A latitude and longitude held as two doubles, fixed once the pair is built.
 */
package amap;

public class LatLngPair {
	private double mGeoLat;
	private double mGeoLng;

	public LatLngPair(double lat, double lng) {
		mGeoLat = lat;
		mGeoLng = lng;
	}

	public double getGeoLat() {
		return mGeoLat;
	}

	public double getGeoLng() {
		return mGeoLng;
	}
}
