package cyralin.base2;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Assert;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.Base64;
import java.util.concurrent.Callable;

import server.BackendServer;
import server.Cars;
import server.Members;
import util.LoginInfo;

/** Test helpers: the replacement server, and waiting on the app's threads through the main looper. */
public class Jobs {

	public static void server() {
		BackendServer.start();
	}

	/** A new member, logged in as ActLogin leaves it: LoginInfo filled from the server's record. Returns its id. */
	public static String login(String phone, String password) throws Exception {
		server();
		String id = Members.add(phone, password);
		LoginInfo.getInstance().setDataToUserInfoEntity(new JSONObject(Members.get(id)));
		LoginInfo.getInstance().setIsLogin(true);
		return id;
	}

	/** A form POST to the server as the app sends it (names and values in turn); returns the reply. */
	public static String post(String url, String... form) throws Exception {
		StringBuilder body = new StringBuilder();
		for (int i = 0; i < form.length; i += 2)
			body.append(i == 0 ? "" : "&").append(form[i]).append('=').append(URLEncoder.encode(form[i + 1], "UTF-8"));
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		c.getOutputStream().write(body.toString().getBytes("UTF-8"));
		return new String(c.getInputStream().readAllBytes(), "UTF-8");
	}

	/** Until closed, the server drops every call of the path with no answer, HttpClient's retries included. */
	public static AutoCloseable dropCalls(String path) {
		BackendServer.faults.put(path, BackendServer.CLOSE);
		return () -> BackendServer.faults.remove(path);
	}

	/** Recreates the activity while its loading dialog shows; the new activity shows a dialog of its own. */
	public static void rotate(ActivityController<?> c) {
		Dialog loading = ShadowDialog.getLatestDialog();
		Assert.assertTrue(loading.isShowing());
		c.recreate();
		Assert.assertFalse("the old activity's dialog", loading.isShowing());
		Assert.assertTrue(ShadowDialog.getLatestDialog() != loading && ShadowDialog.getLatestDialog().isShowing());
	}

	/** The page the server serves at this address. */
	public static String page(String url) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		Assert.assertEquals(url, 200, c.getResponseCode());
		return new String(c.getInputStream().readAllBytes(), "UTF-8");
	}

	/**
	 * The owner's car as the owner's screens register it (version from data.json, its brand the first digit; gearbox
	 * "1" automatic; extra_config "1" with GPS). Given an address, the car is placed there with its photos and
	 * documents, and approved. Returns its id.
	 */
	public static String car(String owner, String plate, String version, String gearbox, String extra, String address,
			double lat, double lng) throws Exception {
		String api = "https://www.carrental.example/app.php/", epw = Members.get(owner).get("password");
		Assert.assertEquals("\"T_OK\"", post(api + "CarRegistration/doRegCar", "memberId", owner, "epw", epw,
				"licence_pro", "粤", "licence_code", "B", "licence_number", plate, "gearbox", gearbox, "extra_config", extra,
				"reg_time", "2014", "capacity", "2", "load", "3", "road_life", "1", "brand_id", version.substring(0, 1),
				"car_ver_id", version, "citycode", "0755"));
		JSONArray list = new JSONArray(post(api + "CarOwner/doGetOwnerCarList", "id", owner, "epw", epw));
		String id = list.getJSONObject(list.length() - 1).getString("car_id");
		if (address == null)
			return id;
		post(api + "CarRegistration/doUpdateCarDescription", "memberId", owner, "epw", epw, "carId", id,
				"formattedAddress", address, "lat", "" + lat, "lng", "" + lng, "description", "车况良好", "get_explain", "提前联系");
		String img = Base64.getEncoder().encodeToString(new URL("http://127.0.0.1/pic/banner1.png").openStream().readAllBytes());
		for (String type : new String[] { "COVER", "LBA_PIC", "FRONT_PIC", "BACK_PIC", "SIDE_PIC" })
			post(api + "File/doCarFileUpload", "carId", id, "type", type, "pc_img", img, "list_img", img, "app_img", img);
		for (String type : new String[] { "ID_FRONT", "ID_BACK", "LICENCE", "INSURANCE" })
			post(api + "File/doCarOwnerFileUpload", "carId", id, "type", type, "img", img);
		Assert.assertTrue(Cars.approve(id));
		return id;
	}

	/** Taps the button and picks the item showing text in the list dialog it opens. */
	public static void choose(Activity act, int button, String text) {
		act.findViewById(button).performClick();
		pick(text);
	}

	/** Picks the item showing text in the list of the dialog shown last. */
	public static void pick(String text) {
		ListView lv = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
		waitFor("the list", () -> lv.getChildCount() > 0);
		for (int i = 0; i < lv.getCount(); i++)
			if (text.equals(lv.getItemAtPosition(i).toString())) {
				lv.performItemClick(lv.getChildAt(i - lv.getFirstVisiblePosition()), i, i);
				return;
			}
		throw new AssertionError(text + " not offered");
	}

	/** Picks 相册 in the dialog shown last and answers the screen's album request with a w x h picture. */
	public static void album(Activity act, int w, int h) throws Exception {
		pick("相册");
		File f = File.createTempFile("album", ".jpg");
		try (FileOutputStream out = new FileOutputStream(f)) {
			Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		ShadowActivity.IntentForResult asked = Shadows.shadowOf(act).getNextStartedActivityForResult();
		Assert.assertEquals(Intent.ACTION_GET_CONTENT, asked.intent.getAction());
		Shadows.shadowOf(act).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
	}

	/** The first view of the type in v's tree, or null. */
	public static <T> T find(View v, Class<T> type) {
		if (type.isInstance(v))
			return type.cast(v);
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			T found = find(((ViewGroup) v).getChildAt(i), type);
			if (found != null)
				return found;
		}
		return null;
	}

	/** Runs the main looper (its clock moving 50 ms a turn) until cond holds, at most 10 s; fails past that. */
	public static void waitFor(String what, Callable<Boolean> cond) {
		long end = System.currentTimeMillis() + 10000;
		try {
			while (true) {
				Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
				if (Boolean.TRUE.equals(cond.call())) return;
				if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
				Thread.sleep(20);
			}
		} catch (AssertionError e) {
			throw e;
		} catch (Exception e) {
			throw new AssertionError(what, e);
		}
	}

	/** The texts the screen shows, one a line. */
	public static String texts(View v) {
		StringBuilder sb = new StringBuilder();
		collect(v, sb);
		return sb.toString();
	}

	private static void collect(View v, StringBuilder sb) {
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) sb.append(((TextView) v).getText()).append('\n');
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), sb);
	}

	/** Starts the activity that the given one started last, as the system would. */
	public static <T extends Activity> T next(Activity from, Class<T> type) {
		Intent i = Shadows.shadowOf(from).getNextStartedActivity();
		if (i == null || !type.getName().equals(i.getComponent().getClassName()))
			throw new AssertionError("expected " + type.getSimpleName() + " to be started, got " + i);
		return Robolectric.buildActivity(type, i).setup().get();
	}
}
