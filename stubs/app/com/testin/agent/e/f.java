/*
 * Stand-in for the crash SDK's location listener (com.testin.agent.e.f): hands each fix on to
 * LocationHelper.
 */
package com.testin.agent.e;

import android.location.Location;
import android.location.LocationListener;

class f implements LocationListener {
	private final LocationHelper helper;

	f(LocationHelper helper) {
		this.helper = helper;
	}

	@Override
	public void onLocationChanged(Location location) {
		helper.updateLocation(location);
	}
}
