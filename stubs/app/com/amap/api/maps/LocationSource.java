/*
 * Stand-in for the map SDK's LocationSource (com.amap.api.maps): what feeds the map its own
 * location; AMap activates it when its location layer is enabled.
 */
package com.amap.api.maps;

import android.location.Location;

public interface LocationSource {

	void activate(OnLocationChangedListener listener);

	void deactivate();

	interface OnLocationChangedListener {
		void onLocationChanged(Location location);
	}
}
