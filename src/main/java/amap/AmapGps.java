/*
 * Process-wide holder for the last position pair and when it was set; getLatLngPair also records
 * whether that value is more than five minutes old, which getIsTimeout then reports.
 */
package amap;

public class AmapGps {
	private static AmapGps instance = null;
	private LatLngPair latLngPair;
	private long lastRefreshTime;
	public static final String GPS_PREFRENCE = "GPS_PREFRENCE";
	public static final String LATITUDE = "LATITUDE";
	public static final String LONGITUDE = "LONGITUDE";
	private Boolean isTimeout;
	
	private AmapGps() {}
	
	public static AmapGps getInstance() {
		if (instance == null) {
			synchronized(AmapGps.class) {
				if (instance == null) {
					instance = new AmapGps();
				}
			}
		}
		
		return instance;
	}
	
	public LatLngPair getLatLngPair() {
		long currentTime = System.currentTimeMillis();
		// 5 * 60 * 1000 = 300000 ms; before any set, lastRefreshTime is 0, so this is true.
		if (currentTime - lastRefreshTime > 5 * 60 * 1000) {
			isTimeout = true;
		} else {
			isTimeout = false;
		}
		return latLngPair;
	}

	public void setLatLngPair(LatLngPair latLngPair) {
		this.latLngPair = latLngPair;
		this.lastRefreshTime = System.currentTimeMillis();
	}
	
	/**
	 * Null until getLatLngPair is first called; reflects only that method's latest call.
	 */
	public Boolean getIsTimeout() {
		return isTimeout;
	}
}
