/*
 * Robolectric tests that drive the map screens against the test BackendServer. They cover the
 * all-cars map with its marker, info window and detail page, its offline and server-error paths, a
 * slow thumbnail, a typed place in ActSetLocation, and the renter's car-position screen. Cars are
 * put on the server through FindingJobsTest.car, and DataCache is cleared so each map asks for the
 * list again. Location fixes are fed in through Robolectric's shadow LocationManager, and Geocoder
 * answers come from the Places shadow in the one test that installs it.
 */
package amap;

import static frg.findcars.FindingJobsTest.NANSHAN;
import static frg.findcars.FindingJobsTest.car;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.ImageView;
import android.widget.TextView;

import com.amap.api.maps.MapView;
import com.amap.api.maps.model.LatLng;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import cardetail.ActCarDetailPage;
import cyralin.base2.ActMain;
import cyralin.base2.Jobs;
import cyralin.base2.R;
import frg.findcars.FindingJobsTest;
import server.BackendServer;
import util.DataCache;

/** The map of all cars and the car's position for the renter. */
@RunWith(RobolectricTestRunner.class)
public class MapJobsTest {

	@Before
	public void setUp() {
		Jobs.server();
	}

	@Test
	public void mapShowsTheCarsNearThePositionAndOpensTheDetail() throws Exception {
		car("20101", "1", 160, "西藏自治区拉萨市城关区北京中路", 29.65, 91.13);
		car("10101", "0", 120, NANSHAN, 22.54, 113.95);
		// With DataCache cleared and AmapGps holding no pair, the only position given is the one
		// saved in GPS_PREFRENCE. That position is next to the Lhasa car and far from the Nanshan
		// one.
		DataCache.getInstance().clearCache();
		AmapGps.getInstance().setLatLngPair(null);
		SharedPreferences gps = RuntimeEnvironment.getApplication().getSharedPreferences("GPS_PREFRENCE", Context.MODE_PRIVATE);
		gps.edit().putString("LATITUDE", "29.66").putString("LONGITUDE", "91.14").commit();
		ActMain main = Robolectric.buildActivity(ActMain.class).setup().get();
		main.findViewById(R.id.frg_findcars_near).performClick();
		ActAllCarsLoc map = Jobs.next(main, ActAllCarsLoc.class);
		final MapView view = map.findViewById(R.id.amap_allcars_loc);
		Jobs.waitFor("the markers", () -> view.getChildCount() > 0);
		// Child 0 is the single marker. Clicking it adds the info window as child 1, and clicking
		// that opens the detail page.
		assertEquals("the one car within 50 km", 1, view.getChildCount());
		view.getChildAt(0).performClick();
		String window = Jobs.texts(view.getChildAt(1));
		assertTrue(window, window.contains("丰田") && window.contains("160￥/天") && window.contains("自动档"));
		view.getChildAt(1).performClick();
		ActCarDetailPage detail = Jobs.next(map, ActCarDetailPage.class);
		assertTrue(Jobs.texts(detail.getWindow().getDecorView()).contains("丰田(粤B***)"));
		// the fix is kept for the next search
		fix(22.5, 114.0);
		// The new fix is written back to GPS_PREFRENCE as text.
		assertEquals("22.5", gps.getString("LATITUDE", ""));
	}

	@Test
	public void mapWithoutTheCarsSaysSo() throws Exception {
		DataCache.getInstance().clearCache();
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = cm.getActiveNetworkInfo();
		// With no active network the map shows the offline toast at once. The activity is then
		// recreated before any car list has arrived.
		shadowOf(cm).setActiveNetworkInfo(null);
		ActivityController<ActAllCarsLoc> offline = Robolectric.buildActivity(ActAllCarsLoc.class).setup();
		assertEquals("网络连接已断开，请先连接网络！", ShadowToast.getTextOfLatestToast());
		offline.recreate(); // turned before any car was loaded
		shadowOf(cm).setActiveNetworkInfo(online);
		// The network is back, but the car-list path now answers with a fault, so the map is
		// expected to show the timeout toast and finish.
		BackendServer.faults.put("/app.php/Car/doGetCarList", "oops");
		ActAllCarsLoc map = Robolectric.buildActivity(ActAllCarsLoc.class).setup().get();
		Jobs.waitFor("the error", map::isFinishing);
		assertEquals("网络连接超时，请稍后重试", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void carWindowShowsBeforeItsThumbnailArrives() throws Exception {
		car("10101", "0", 120, "新疆维吾尔自治区乌鲁木齐市天山区", 43.8, 87.6);
		DataCache.getInstance().clearCache();
		AmapGps.getInstance().setLatLngPair(new LatLngPair(43.8, 87.6));
		// The test asks the server for the car list itself to learn the cover's list_pic path,
		// then fetches those bytes so the rerouted handler serves the same image.
		String pic = new JSONArray(Jobs.post("https://www.appserver.example/app.php/Car/doGetCarList", "lat", "43.8", "lng", "87.6"))
				.getJSONObject(0).getJSONObject("cover").getString("list_pic");
		final byte[] png = new URL("http://www.appserver.example" + pic).openStream().readAllBytes();
		final CountDownLatch slow = new CountDownLatch(1);
		// The handler blocks on the latch for at most 5 s. The countDown below releases it, so the
		// window is checked while the image is still pending.
		BackendServer.route(pic, r -> {
			slow.await(5, TimeUnit.SECONDS); // a slow network
			return png;
		});
		ActAllCarsLoc map = Robolectric.buildActivity(ActAllCarsLoc.class).setup().get();
		final MapView view = map.findViewById(R.id.amap_allcars_loc);
		Jobs.waitFor("the marker", () -> view.getChildCount() == 1);
		view.getChildAt(0).performClick();
		ImageView thumb = view.getChildAt(1).findViewById(R.id.amap_car_thumbnail);
		assertNull("the window is up while the thumbnail loads", thumb.getDrawable());
		slow.countDown();
		Jobs.waitFor("the thumbnail", () -> thumb.getDrawable() != null);
	}

	@Test
	@Config(shadows = MapJobsTest.Places.class)
	public void typedPlaceIsReturned() throws Exception {
		// The Places shadow makes the typed name geocode to 22.543, 114.059. The expected addr is
		// the address line followed by the typed name in parentheses.
		ActSetLocation set = Robolectric.buildActivity(ActSetLocation.class).setup().get();
		final MapView view = set.findViewById(R.id.amap_main_map);
		Jobs.waitFor("the map zoomed in", () -> view.getMap().getCameraPosition().zoom == 16);
		TextView typed = set.findViewById(R.id.amap_selected_location);
		Jobs.waitFor("the place under the centre", () -> typed.getText().length() > 0);
		typed.setText("市民中心");
		set.findViewById(R.id.amap_submit).performClick();
		Jobs.waitFor("the place returned", set::isFinishing);
		Intent result = shadowOf(set).getResultIntent();
		assertEquals("22.543 114.059 深圳市福田区市民中心(市民中心)", result.getStringExtra("lat") + " " + result.getStringExtra("lng")
				+ " " + result.getStringExtra("addr"));
	}

	/** The device's geocoder: it finds each name in 福田区 and names no point. */
	@Implements(Geocoder.class)
	public static class Places {
		@Implementation
		protected static boolean isPresent() {
			// Reports a geocoder as present, so the screen's lookups reach the two methods below.
			return true;
		}

		@Implementation
		protected List<Address> getFromLocationName(String name, int max) {
			Address a = new Address(Locale.CHINA);
			a.setLatitude(22.543);
			a.setLongitude(114.059);
			a.setAddressLine(0, "深圳市福田区" + name);
			return Collections.singletonList(a);
		}

		@Implementation
		protected List<Address> getFromLocation(double lat, double lng, int max) {
			// No address for any point.
			return Collections.emptyList();
		}
	}

	@Test
	public void renterSeesTheCarAndCanLocateHimself() throws Exception {
		ActCarDetailPage detail = FindingJobsTest.detail(car("10101", "0", 120, NANSHAN, 22.54, 113.95));
		detail.findViewById(R.id.act_cardetail_carloc).performClick();
		ActRenterCheckLoc loc = Jobs.next(detail, ActRenterCheckLoc.class);
		assertTrue(Jobs.texts(loc.getWindow().getDecorView()).contains(NANSHAN));
		final MapView view = loc.findViewById(R.id.amap_main_map);
		// Exactly one map child is expected when the screen opens.
		assertEquals(1, view.getChildCount());
		Jobs.waitFor("the camera on the car", () -> camera(view).latitude == 22.54 && camera(view).longitude == 113.95);
		Jobs.waitFor("the map zoomed in", () -> view.getMap().getCameraPosition().zoom == 16);
		fix(22.6, 114.1);
		loc.findViewById(R.id.amap_locate).performClick();
		// amap_locate moves the camera from the car to the latest simulated fix.
		Jobs.waitFor("the camera on the renter", () -> camera(view).latitude == 22.6 && camera(view).longitude == 114.1);
	}

	/**
	 * Returns the point at the centre of the map's current camera.
	 */
	private static LatLng camera(MapView view) {
		return view.getMap().getCameraPosition().target;
	}

	private static void fix(double lat, double lng) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setTime(System.currentTimeMillis());
		// simulateLocation delivers the fix, stamped with the current time, to the listeners
		// registered on the shadow LocationManager.
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
		Jobs.waitFor("the fix", () -> true);
	}
}
