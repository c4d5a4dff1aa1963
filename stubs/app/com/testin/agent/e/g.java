/*
 * Stand-in for the crash SDK's task (com.testin.agent.e.g) that LocationHelper posts to its
 * location thread: asks the best provider for updates to LocationHelper's listener, on that thread.
 */
package com.testin.agent.e;

import com.testin.agent.a.CrashReporter;

class g implements Runnable {
	private final LocationHelper helper;

	g(LocationHelper helper) {
		this.helper = helper;
	}

	@Override
	public void run() {
		try {
			String provider = helper.getBestProviderName();
			if (provider != null) {
				helper.locationManager.requestLocationUpdates(provider, 60 * 1000, 100, helper.locationListener);
			}
		} catch (Exception e) {
			CrashReporter.logException(e);
		}
	}
}
