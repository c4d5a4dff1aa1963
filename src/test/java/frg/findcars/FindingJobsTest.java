/*
 * Robolectric tests that drive the renter's screens (home banner, category lists, search and car
 * detail) against the in-process backend started by Jobs.server(). Each test seeds its cars
 * through car(), which adds a new owner, registers the car through Jobs.car and then POSTs its
 * daily price. Screens are reached by clicking and following the started activity with Jobs.next,
 * and asynchronous loads are awaited by polling with Jobs.waitFor. Some tests hold the Cars class
 * lock so that the server's answer is delayed while an activity is rotated or cancelled. The
 * helpers listed, detail and cards read the server's list JSON or bind adapter rows directly to
 * check what a renter would see.
 */
package frg.findcars;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.android.volley.toolbox.NetworkImageView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import cardetail.ActCarDetailPage;
import cyralin.base2.ActMain;
import cyralin.base2.Jobs;
import cyralin.base2.R;
import dranorio.ActSubmitIdentity;
import registerlogin.ActLogin;
import search.ActSearch;
import selvimex.ActWebPage;
import server.BackendServer;
import server.Cars;
import server.Members;
import util.DataCache;
import util.IntentHelper;
import util.LoginInfo;

/** Home banner, car lists, search and car detail; the cars are registered by owners through the server's own paths. */
@RunWith(RobolectricTestRunner.class)
public class FindingJobsTest {
	/**
	 * Address inside the 南山区 district, so cars placed here match the district filter that the
	 * search test picks.
	 */
	public static final String NANSHAN = "广东省深圳市南山区科技园";
	/**
	 * Counter shared by all tests in the JVM and bumped once per car, so each owner phone and
	 * plate is distinct; for example, the third car gets n "003", owner "13788000003" and plate
	 * "FD003".
	 */
	private static int lastCar;

	@Test
	public void homeBannerShowsTheServersSlidesAndOpensItsPage() {
		Jobs.server();
		ActMain main = Robolectric.buildActivity(ActMain.class).setup().get();
		final View banner = main.findViewById(R.id.frg_findcars_banner);
		// Counts the NetworkImageViews anywhere under the banner with images() and passes once the
		// three slides served by the backend are in place.
		Jobs.waitFor("the banner slides", () -> images(banner) == 3);
		banner.performClick();
		ActWebPage page = Jobs.next(main, ActWebPage.class);
		assertEquals("http://www.rentcar.example/html/banner/banner1/index.html",
				shadowOf((WebView) page.findViewById(R.id.web_page_content)).getLastLoadedUrl());
	}

	@Test
	public void categoryListsShowTheirCarsAndOpenTheDetail() throws Exception {
		Jobs.server();
		// The test expects the recommended 151 car only in the hot list and the unrecommended
		// 30101 car only in the luxury list.
		Cars.recommend(car("10102", "1", 151, NANSHAN, 22.54, 113.95));
		car("30101", "1", 777, NANSHAN, 22.54, 113.95);
		// Clears DataCache so the lists opened next must show the two cars just added.
		DataCache.getInstance().clearCache();
		ActMain main = Robolectric.buildActivity(ActMain.class).setup().get();
		main.findViewById(R.id.frg_findcars_hot).performClick();
		String hot = cards(Jobs.next(main, ActCarsList.class), "151￥/天").toString();
		assertFalse(hot, hot.contains("777￥/天"));
		main.findViewById(R.id.frg_findcars_luxury).performClick();
		ActCarsList luxury = Jobs.next(main, ActCarsList.class);
		List<String> list = cards(luxury, "777￥/天");
		assertFalse(list.toString(), list.toString().contains("151￥/天"));
		// The card text is each row's texts joined by newlines, as Jobs.texts returns them.
		tapCard(luxury, list.indexOf("宝马\n自动档\n777￥/天\n"));
		ActCarDetailPage detail = Jobs.next(luxury, ActCarDetailPage.class);
		assertTrue(Jobs.texts(detail.getWindow().getDecorView()).contains("777元/天"));
	}

	@Test
	public void searchShowsOnlyTheMatchingCars() throws Exception {
		Jobs.server();
		car("30101", "1", 790, NANSHAN, 22.54, 113.95);
		// Gearbox "0" shows as 手动档 and "1" as 自动档, so the 自动档 filter must drop this 780 car and
		// the district filter must drop the 宝安区 770 car, leaving only 790.
		car("30101", "0", 780, NANSHAN, 22.54, 113.95);
		car("30101", "1", 770, "广东省深圳市宝安区西乡", 22.58, 113.88);
		ActMain main = Robolectric.buildActivity(ActMain.class).setup().get();
		main.findViewById(R.id.frg_findcars_detail).performClick();
		final ActSearch search = Jobs.next(main, ActSearch.class);
		// The brand button is clickable at once; its list opens once the brands have come.
		Jobs.waitFor("the brands", () -> search.findViewById(R.id.frg_search_brand).performClick()
				&& ShadowDialog.getLatestDialog() != null);
		Jobs.pick("宝马");
		Jobs.choose(search, R.id.frg_search_price, "501-1000元");
		Jobs.choose(search, R.id.frg_search_district, "南山区");
		Jobs.choose(search, R.id.frg_search_gear, "自动档");
		search.findViewById(R.id.frg_search_submit).performClick();
		Jobs.waitFor("the result", () -> shadowOf(search).peekNextStartedActivity() != null);
		String cards = cards(Jobs.next(search, ActCarsList.class), "790￥/天").toString();
		assertFalse(cards, cards.contains("780￥/天") || cards.contains("770￥/天") || cards.contains("手动档"));

		// No seeded car costs 100 or less, so the search has no result and the note dialog appears
		// instead of a list.
		Jobs.choose(search, R.id.frg_search_price, "100元或以下");
		search.findViewById(R.id.frg_search_submit).performClick();
		Jobs.waitFor("the no-result note", () -> dialogText().contains("没有符合条件的车辆哦！"));
	}

	/** An error page is not kept for the next open; a rotated list keeps its cars; a failed load is told. */
	@Test
	public void carListRotatedAndFailed() throws Exception {
		Jobs.server();
		car("30101", "1", 778, NANSHAN, 22.54, 113.95);
		DataCache.getInstance().clearCache();
		ActMain main = Robolectric.buildActivity(ActMain.class).setup().get();
		// Injects "oops" as the reply for the list path; the test then expects the second open to
		// still show 778, so the bad reply must not be kept.
		BackendServer.faults.put("/app.php/Car/doGetCarList", "oops");
		main.findViewById(R.id.frg_findcars_luxury).performClick();
		Jobs.next(main, ActCarsList.class);
		Jobs.waitFor("the error page", () -> !ShadowDialog.getLatestDialog().isShowing());
		main.findViewById(R.id.frg_findcars_luxury).performClick();
		// Builds the list from the started intent with its own controller, unlike Jobs.next, so
		// that recreate() can stand in for a rotation.
		ActivityController<ActCarsList> list = Robolectric.buildActivity(ActCarsList.class, shadowOf(main).getNextStartedActivity()).setup();
		cards(list.get(), "778￥/天");
		list.recreate();
		cards(list.get(), "778￥/天");

		DataCache.getInstance().clearCache();
		// Try-with-resources ends the dropping when the block exits, even if the wait fails, and
		// the toast is checked only after that.
		try (AutoCloseable off = Jobs.dropCalls("/app.php/Car/doGetCarList")) {
			main.findViewById(R.id.frg_findcars_luxury).performClick();
			final ActCarsList failed = Jobs.next(main, ActCarsList.class);
			Jobs.waitFor("the failure", () -> failed.isFinishing());
		}
		assertEquals("网络连接超时，无法加载车辆列表，请稍后重试", ShadowToast.getTextOfLatestToast());
	}

	/** A search rotated while it runs, one that fails, and one cancelled after its result came. */
	@Test
	public void searchRotatedFailedAndCancelledLate() throws Exception {
		Jobs.server();
		car("30101", "1", 791, NANSHAN, 22.54, 113.95);
		ActivityController<ActSearch> c = Robolectric.buildActivity(ActSearch.class).setup();
		synchronized (Cars.class) { // the server's answer waits for this lock
			c.get().findViewById(R.id.frg_search_submit).performClick();
			// The rotation happens while the request is still pending, so the result must reach
			// the recreated activity, which is taken from c.get() below.
			Jobs.rotate(c);
		}
		final ActSearch search = c.get();
		Jobs.waitFor("the result", () -> shadowOf(search).getNextStartedActivity() != null);

		try (AutoCloseable off = Jobs.dropCalls("/app.php/Car/doGetCarList")) {
			search.findViewById(R.id.frg_search_submit).performClick();
			Jobs.waitFor("the failure", () -> "网络连接超时，请稍后重试".equals(ShadowToast.getTextOfLatestToast()));
		}

		// The lock keeps the answer back while the click and the main looper's idle show the
		// loading dialog and send the request.
		synchronized (Cars.class) {
			search.findViewById(R.id.frg_search_submit).performClick();
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Once the lock is released, waits for the worker to queue its result without running it,
		// so that the cancel below comes after the result was posted.
		posted();
		ShadowDialog.getLatestDialog().cancel(); // back, after the result was posted
		shadowOf(Looper.getMainLooper()).idle();
		// A cancel that comes after the result must not swallow it, and the next submit must still
		// work.
		assertTrue(shadowOf(search).getNextStartedActivity() != null);
		search.findViewById(R.id.frg_search_submit).performClick();
		Jobs.waitFor("the next result", () -> shadowOf(search).getNextStartedActivity() != null);
	}

	/** The car detail rotated while the unrentable days load; opened with no car, the page closes. */
	@Test
	public void carDetailRotatedAndWithoutCar() throws Exception {
		Jobs.server();
		JSONObject car = listed(car("10101", "0", 122, NANSHAN, 22.54, 113.95));
		ActivityController<ActCarDetailPage> c;
		synchronized (Cars.class) {
			// Hands the car JSON to the page under the key that ActCarDetailPage reads, exactly as
			// listed() receives it from the list call.
			IntentHelper.addObjectForKey("intent_car_info_json", car);
			c = Robolectric.buildActivity(ActCarDetailPage.class).setup();
			Jobs.rotate(c);
		}
		// Captures the recreated page's loading dialog before waiting, so a later dialog cannot
		// replace the one checked.
		final Dialog loading = ShadowDialog.getLatestDialog();
		Jobs.waitFor("the unrentable days", () -> !loading.isShowing());
		assertTrue(Jobs.texts(c.get().getWindow().getDecorView()).contains("122元/天"));

		// The test expects this read to leave no car under the key: the page built next must
		// finish with the 系统错误 toast.
		IntentHelper.getObjectForKey("intent_car_info_json");
		ActCarDetailPage none = Robolectric.buildActivity(ActCarDetailPage.class).setup().get();
		assertTrue(none.isFinishing());
		assertEquals("系统错误", ShadowToast.getTextOfLatestToast());
	}

	/** Waits (not running the main looper) for a worker thread to post to it. */
	public static void posted() throws InterruptedException {
		// Loops while the main looper is idle, sleeping 5 ms each round, and fails after 10 s; it
		// never runs the looper, so whatever was posted stays queued.
		for (long end = System.currentTimeMillis() + 10000; shadowOf(Looper.getMainLooper()).isIdle(); Thread.sleep(5))
			assertTrue("a post", System.currentTimeMillis() < end);
	}

	@Test
	public void carDetailShowsTheCarAndLeadsTheRenterOn() throws Exception {
		Jobs.server();
		String id = car("10101", "0", 120, "广东省深圳市福田区华强北", 22.54, 114.08);
		// Logged out, so the first rent click must lead to ActLogin.
		LoginInfo.getInstance().setIsLogin(false);
		ActCarDetailPage page = detail(id);
		String texts = Jobs.texts(page.getWindow().getDecorView());
		for (String s : new String[] { "大众(粤B 送车上门)", "120元/天", "15.00元/小时", "720元/周", "福田区华强北 >", "档位：手动档", "有导航仪" })
			assertTrue(s + " in " + texts, texts.contains(s));
		assertEquals(4, images(page.findViewById(R.id.act_cardetail_slider)));
		View rent = page.findViewById(R.id.btn_rent_the_car);
		rent.performClick();
		Jobs.next(page, ActLogin.class);
		String renter = Jobs.login("13788100005", "pw");
		// Now logged in but not yet a checked renter, the click shows a dialog whose positive
		// button leads to identity submission.
		rent.performClick();
		press(AlertDialog.BUTTON_POSITIVE);
		Jobs.next(page, ActSubmitIdentity.class);
		// With rent_status set to 1 and no recharge, the third click goes straight to the rental
		// page, checked by class name.
		renter(renter, 0);
		rent.performClick();
		assertEquals("beltevia.ActRentalPage", shadowOf(page).getNextStartedActivity().getComponent().getClassName());
	}

	/** POSTs a form (names and values in turn) to the server; returns the reply. */
	public static String post(String path, String... form) throws Exception {
		// Prefixes the backend's base URL; form holds name and value pairs in turn.
		return Jobs.post("https://www.carrental.example" + path, form);
	}

	/** A new owner's car (with GPS), registered and approved through Jobs.car, at the given price. Returns its id. */
	public static String car(String version, String gearbox, int price, String address, double lat, double lng) throws Exception {
		String n = String.format("%03d", ++lastCar);
		String owner = Members.add("13788000" + n, "pw");
		String id = Jobs.car(owner, "FD" + n, version, gearbox, "1", address, lat, lng);
		// Sets the price as the owner, passing the password kept in the owner's Members record as
		// "epw".
		post("/app.php/CarRegistration/doUpdateCarPrice", "memberId", owner, "epw", Members.get(owner).get("password"),
				"carId", id, "price_day", "" + price);
		return id;
	}

	/** The owner's unrentable days ("yyyy-M-d" joined by ", "), set as ActSetRentableTime sends them. */
	public static void disable(String carId, String days) throws Exception {
		// Finds the owner through the list JSON, then sends the days wrapped in brackets as a
		// single form value.
		String owner = listed(carId).getString("member_id");
		post("/app.php/CarRegistration/doUpdateDisableDate", "memberId", owner, "epw", Members.get(owner).get("password"),
				"carId", carId, "disable_date", "[" + days + "]");
	}

	/** The car as the renters' lists hand it on. */
	private static JSONObject listed(String carId) throws Exception {
		// Fetches the unfiltered list and scans it by car_id; a missing car fails the test with
		// AssertionError.
		JSONArray all = new JSONArray(post("/app.php/Car/doGetCarList"));
		for (int i = 0; i < all.length(); i++)
			if (all.getJSONObject(i).getString("car_id").equals(carId))
				return all.getJSONObject(i);
		throw new AssertionError("car " + carId + " not listed");
	}

	/** The logged-in member made a checked renter (an admin's act) with a recharge of the given amount, and LoginInfo refreshed. */
	public static void renter(String id, int recharge) throws Exception {
		// Changes the member record directly rather than through a server call; a recharge of 0
		// skips the payment callback.
		Members.get(id).put("rent_status", "1");
		if (recharge > 0)
			post("/app.php/Pay/doRechargeReturn", "memberId", id, "epw", Members.get(id).get("password"), "amount", "" + recharge,
					"pay_way", "Alipay", "order_sn", "R" + id);
		// Reloads LoginInfo from the changed record so the app sees the new rent_status and
		// balance.
		LoginInfo.getInstance().setDataToUserInfoEntity(new JSONObject(Members.get(id)));
	}

	/** The car detail page as a list opens it, once its unrentable days have arrived. */
	public static ActCarDetailPage detail(String carId) throws Exception {
		IntentHelper.addObjectForKey("intent_car_info_json", listed(carId));
		ActCarDetailPage page = Robolectric.buildActivity(ActCarDetailPage.class).setup().get();
		// Waits for the latest dialog, the page's loading dialog, to close.
		Jobs.waitFor("the unrentable days", () -> !ShadowDialog.getLatestDialog().isShowing());
		return page;
	}

	/** Presses a button of the alert dialog shown last. */
	public static void press(int which) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
		// Runs the main looper so that work posted by the click handler happens before the
		// caller's next step.
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static String dialogText() {
		// Returns "" when there is no dialog or it is hidden, so callers' contains() checks just
		// fail and the wait polls again.
		Dialog d = ShadowDialog.getLatestDialog();
		return d == null || !d.isShowing() ? "" : Jobs.texts(d.getWindow().getDecorView());
	}

	/** Waits for the card showing the given text; returns the texts of all cards, as the adapter binds them. */
	private static List<String> cards(ActCarsList act, final String text) {
		final RecyclerView rv = act.findViewById(R.id.act_carslist_recyclerview);
		final List<String> out = new ArrayList<String>();
		// Rebuilds the snapshot on each poll, so the list returned is the one that held the text,
		// including rows that are not on screen.
		Jobs.waitFor(text, () -> {
			out.clear();
			for (int i = 0; i < rv.getAdapter().getItemCount(); i++)
				out.add(Jobs.texts(bind(rv, i).itemView));
			return out.toString().contains(text);
		});
		return out;
	}

	private static void tapCard(ActCarsList act, int position) {
		bind((RecyclerView) act.findViewById(R.id.act_carslist_recyclerview), position).itemView.performClick();
	}

	@SuppressWarnings("unchecked")
	private static RecyclerView.ViewHolder bind(RecyclerView rv, int position) {
		// Uses view type 0 and a fresh holder not attached to the RecyclerView, so any position
		// can be bound and read without scrolling.
		RecyclerView.ViewHolder h = rv.getAdapter().createViewHolder(rv, 0);
		rv.getAdapter().bindViewHolder(h, position);
		return h;
	}

	private static int images(View v) {
		// Counts this view if it is a NetworkImageView, then adds the counts of all descendants
		// recursively.
		int n = v instanceof NetworkImageView ? 1 : 0;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				n += images(((ViewGroup) v).getChildAt(i));
		return n;
	}
}
