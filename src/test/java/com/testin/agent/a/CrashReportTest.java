/*
 * Checks that a crash report made with no network is written under files/testin and not sent, and
 * that the next report sent online carries the stored one with it and empties that folder. A
 * second test sets a last known GPS fix and reads it back through LocationHelper.
 */
package com.testin.agent.a;

import static org.junit.Assert.assertEquals;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.testin.agent.e.LocationHelper;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.File;

import cyralin.base2.Jobs;
import server.Site;

/** Crash reports kept while offline and sent with the next one; the last known position. */
@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {

	@Test
	public void reportIsStoredOfflineAndSentWithTheNext() throws Exception {
		Jobs.server();
		Application app = RuntimeEnvironment.getApplication();
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The active network is kept so it can be restored after the offline report.
		NetworkInfo online = cm.getActiveNetworkInfo();
		File stored = new File(app.getFilesDir(), "testin");
		CrashReporter reporter = CrashReporter.getInstance(app);
		// Counts what the server already holds, so the checks below look only at new posts.
		int sent = Site.crashReports.size();

		Shadows.shadowOf(cm).setActiveNetworkInfo(null);
		reporter.reportSync(0, "trace-offline", "");
		// One stored file and nothing posted.
		assertEquals(1, stored.list().length);
		assertEquals(sent, Site.crashReports.size());

		Shadows.shadowOf(cm).setActiveNetworkInfo(online);
		reporter.reportSync(0, "trace-online", "");
		assertEquals(sent + 1, Site.crashReports.size());
		// The new post is a JSON array. It holds the new report as submit, with its log under
		// data, then a cache entry whose data array holds the stored reports.
		JSONArray posted = new JSONArray(Site.crashReports.get(sent));
		assertEquals("submit", posted.getJSONObject(0).getString("action"));
		assertEquals("trace-online", posted.getJSONObject(0).getJSONObject("data").getString("log"));
		assertEquals("cache", posted.getJSONObject(1).getString("action"));
		assertEquals("trace-offline", posted.getJSONObject(1).getJSONArray("data").getJSONObject(0).getString("log"));
		// Sending removes the stored file.
		assertEquals(0, stored.list().length);
	}

	@Test
	public void locationIsTheLastKnownPosition() {
		Application app = RuntimeEnvironment.getApplication();
		// Both location permissions are granted and the GPS provider is enabled, so the last fix
		// can be read.
		Shadows.shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(31.23);
		fix.setLongitude(121.47);
		Shadows.shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Shadows.shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
		LocationHelper helper = LocationHelper.getInstance(app);
		assertEquals(31.23, helper.getLatitude(), 1e-9);
		assertEquals(121.47, helper.getLongitude(), 1e-9);
	}
}
