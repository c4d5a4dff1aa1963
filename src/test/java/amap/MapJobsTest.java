package amap;

import static frg.findcars.FindingJobsTest.NANSHAN;
import static frg.findcars.FindingJobsTest.car;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;

import com.amap.api.maps.MapView;
import com.amap.api.maps.model.LatLng;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cardetail.ActCarDetailPage;
import cyralin.base2.ActMain;
import cyralin.base2.Jobs;
import cyralin.base2.R;
import frg.findcars.FindingJobsTest;
import util.DataCache;

/** J16 map of all cars and J17 the car's position for the renter. */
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
		DataCache.getInstance().clearCache();
		AmapGps.getInstance().setLatLngPair(null);
		SharedPreferences gps = RuntimeEnvironment.getApplication().getSharedPreferences("GPS_PREFRENCE", Context.MODE_PRIVATE);
		gps.edit().putString("LATITUDE", "29.66").putString("LONGITUDE", "91.14").commit();
		ActMain main = Robolectric.buildActivity(ActMain.class).setup().get();
		main.findViewById(R.id.frg_findcars_near).performClick();
		ActAllCarsLoc map = Jobs.next(main, ActAllCarsLoc.class);
		final MapView view = map.findViewById(R.id.amap_allcars_loc);
		Jobs.waitFor("the markers", () -> view.getChildCount() > 0);
		assertEquals("the one car within 50 km", 1, view.getChildCount());
		view.getChildAt(0).performClick();
		String window = Jobs.texts(view.getChildAt(1));
		assertTrue(window, window.contains("丰田") && window.contains("160￥/天") && window.contains("自动档"));
		view.getChildAt(1).performClick();
		ActCarDetailPage detail = Jobs.next(map, ActCarDetailPage.class);
		assertTrue(Jobs.texts(detail.getWindow().getDecorView()).contains("丰田(粤B***)"));
		// the fix is kept for the next search
		fix(22.5, 114.0);
		assertEquals("22.5", gps.getString("LATITUDE", ""));
	}

	@Test
	public void renterSeesTheCarAndCanLocateHimself() throws Exception {
		ActCarDetailPage detail = FindingJobsTest.detail(car("10101", "0", 120, NANSHAN, 22.54, 113.95));
		detail.findViewById(R.id.act_cardetail_carloc).performClick();
		ActRenterCheckLoc loc = Jobs.next(detail, ActRenterCheckLoc.class);
		assertTrue(Jobs.texts(loc.getWindow().getDecorView()).contains(NANSHAN));
		final MapView view = loc.findViewById(R.id.amap_main_map);
		assertEquals(1, view.getChildCount());
		Jobs.waitFor("the camera on the car", () -> camera(view).latitude == 22.54 && camera(view).longitude == 113.95);
		fix(22.6, 114.1);
		loc.findViewById(R.id.amap_locate).performClick();
		Jobs.waitFor("the camera on the renter", () -> camera(view).latitude == 22.6 && camera(view).longitude == 114.1);
	}

	private static LatLng camera(MapView view) {
		return view.getMap().getCameraPosition().target;
	}

	private static void fix(double lat, double lng) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
		Jobs.waitFor("the fix", () -> true);
	}
}
