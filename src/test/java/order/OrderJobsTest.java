package order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import cyralin.base2.ActMain;
import cyralin.base2.Jobs;
import cyralin.base2.R;
import order.owner.ActOrderOwnerList;
import order.owner.ActOrderOwnerModel;
import order.renter.ActOrderRenterModel;
import order.renter.ActRenterOrderList;
import order.renter.ActTakeCarPhoto;
import rangebar.RangeBar;
import server.BackendServer;
import server.Cars;
import server.Members;
import util.IntentHelper;
import util.LoginInfo;

/** The renter's and the owner's orders, placed on an approved car through the server's own paths. */
@RunWith(RobolectricTestRunner.class)
public class OrderJobsTest {

	@Before
	public void setUp() {
		Jobs.server();
	}

	/** From the renter's tab, the orders by status: unpaid, paid and waiting for pick-up, none cancelled. */
	@Test
	public void renterOrdersByStatus() throws Exception {
		String car = car(Members.add("13800370001", "pw"));
		String renter = renter("13800370002");
		order(renter, car, 1);
		pay(renter, order(renter, car, 2));
		IntentHelper.getObjectForKey("actrental_to_renter"); // taken: the rental page did not lead here
		ActMain main = Robolectric.buildActivity(ActMain.class).setup().get();
		tap(main, R.id.frg_renter_orders);
		ActRenterOrderList list = Jobs.next(main, ActRenterOrderList.class);
		ListView lv = (ListView) list.findViewById(R.id.order_renter_listview);
		shows(lv, "等待支付租车押金及保险金");
		list.findViewById(R.id.order_renter_waitgetcar).performClick();
		shows(lv, "已支付押金及保险金，等待车主接受订单");
		list.findViewById(R.id.order_renter_canceled).performClick();
		toast("没有相关订单");
		assertEquals(0, lv.getCount());
	}

	/** Pay from the balance (off the main thread), confirm pick-up, return the car, rate it. */
	@Test
	public void renterPaysPicksUpReturnsAndRates() throws Exception {
		String owner = Members.add("13800380001", "pw");
		String car = car(owner);
		String renter = renter("13800380002");
		JSONObject order = order(renter, car, 1);
		ActOrderRenterModel model = renterOrder(R.id.order_renter_waitpay, 1);
		tap(model, R.id.orderrenter_step2_payconfirm);
		synchronized (Cars.class) { // holds the server's reply: the payment must not wait for it on the main thread
			button(DialogInterface.BUTTON_POSITIVE);
		}
		toast("支付成功");
		assertEquals(View.GONE, model.findViewById(R.id.orderrenter_step2_payconfirm).getVisibility());
		assertEquals(350, Double.parseDouble(Members.get(renter).get("enable_deposid")), 0.001);

		step("Order/doOwnerAcceptOrder", owner, order);
		ActOrderRenterModel out = renterOrder(R.id.order_renter_waitgetcar, 4);
		tap(out, R.id.orderrenter_step5_congetcar);
		toast("确认取车操作成功");
		tap(out, R.id.orderrenter_step7_conretcar);
		toast("确认还车操作成功");
		touch((RangeBar) out.findViewById(R.id.orderrenter_step10_rate_1), 0.5f);
		touch((RangeBar) out.findViewById(R.id.orderrenter_step10_rate_2), 0);
		((EditText) out.findViewById(R.id.orderrenter_step10_evaluate)).setText("车况很好");
		tap(out, R.id.orderrenter_step10_submit);
		toast("评价提交成功");
		Jobs.waitFor("the order finished", () -> screen(out).contains("订单已完成"));
		JSONObject rated = ownerList(owner, "PROC3").getJSONObject(0);
		assertEquals("3/1/车况很好", rated.getString("rent_mark") + "/" + rated.getString("car_mark") + "/" + rated.getString("rent_com"));
	}

	/** Photos before pick-up and of incidents upload, show again, and stay apart. */
	@Test
	public void orderPhotosUploadAndShowAgain() throws Exception {
		String owner = Members.add("13800390001", "pw");
		String renter = renter("13800390002");
		JSONObject order = order(renter, car(owner), 1);
		pay(renter, order);
		step("Order/doOwnerAcceptOrder", owner, order);
		ActOrderRenterModel model = renterOrder(R.id.order_renter_waitgetcar, 4);
		tap(model, R.id.orderrenter_step5_takephoto);
		GridView grid = addPhoto(Jobs.next(model, ActTakeCarPhoto.class), "拍摄车辆照片");
		String url = (String) grid.getAdapter().getItem(0);
		assertTrue(url, url.startsWith("http://www.app-server.example/upload/"));
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		assertEquals(200, c.getResponseCode());

		step("Order/doCollectCar", renter, order);
		model = renterOrder(R.id.order_renter_waitreturn, 5);
		tap(model, R.id.orderrenter_step6_takephoto);
		addPhoto(Jobs.next(model, ActTakeCarPhoto.class), "拍摄出险照片");
	}

	/** From the owner's tab, the orders for the owner's cars by status; unpaid ones are not the owner's yet. */
	@Test
	public void ownerOrdersByStatus() throws Exception {
		String owner = Members.add("13800400001", "pw");
		String car = car(owner);
		String renter = renter("13800400002");
		order(renter, car, 1);
		pay(renter, order(renter, car, 2));
		JSONObject accepted = order(renter, car, 3);
		pay(renter, accepted);
		step("Order/doOwnerAcceptOrder", owner, accepted);
		as(owner);
		ActMain main = Robolectric.buildActivity(ActMain.class).setup().get();
		tap(main, R.id.frg_owner_order);
		ActOrderOwnerList list = Jobs.next(main, ActOrderOwnerList.class);
		ListView lv = (ListView) list.findViewById(R.id.order_owner_listview);
		shows(lv, "已支付押金及保险金，等待车主接受订单");
		String cover = ownerList(owner, "PROC1").getJSONObject(0).getJSONObject("cover").getString("list_pic");
		Object url = ReflectionHelpers.getField(lv.getChildAt(0).findViewById(R.id.order_owner_carthumb), "mUrl");
		assertEquals("http://www.rental-service.example" + cover, url);
		list.findViewById(R.id.order_owner_waitgetcar).performClick();
		shows(lv, "车主已接受订单，等待取车");
	}

	/** The owner accepts one paid order, refuses another (the renter is refunded) and confirms a return (paid the rent). */
	@Test
	public void ownerAcceptsRefusesAndConfirmsReturn() throws Exception {
		String owner = Members.add("13800410001", "pw");
		String car = car(owner);
		String renter = renter("13800410002");
		JSONObject returned = order(renter, car, 1);
		pay(renter, returned);
		step("Order/doOwnerAcceptOrder", owner, returned);
		step("Order/doCollectCar", renter, returned);
		step("Order/doMemberReturnCar", renter, returned);
		pay(renter, order(renter, car, 2));
		as(owner);
		ActOrderOwnerModel model = ownerOrder(R.id.order_owner_waitconfirm, 2);
		tap(model, R.id.orderowner_step1_accept);
		toast("成功接受订单");
		assertTrue(screen(model).contains("您已接受订单\n租客还没确认取车"));
		assertEquals(1, ownerList(owner, "PROC2").length());

		pay(renter, order(renter, car, 3));
		String before = Members.get(renter).get("enable_deposid");
		model = ownerOrder(R.id.order_owner_waitconfirm, 2);
		tap(model, R.id.orderowner_step1_refuse);
		toast("成功拒绝订单");
		assertEquals("您已拒绝订单", text(model, R.id.orderowner_step1_status));
		assertEquals(Double.parseDouble(before) + 150, Double.parseDouble(Members.get(renter).get("enable_deposid")), 0.001);

		ActOrderOwnerModel back = ownerOrder(R.id.order_owner_waitreturn, 5);
		tap(back, R.id.orderowner_step3_conret);
		toast("还车成功");
		Jobs.waitFor("the return confirmed", () -> screen(back).contains("租客已确认还车\n您已确认还车"));
		assertEquals(120, Double.parseDouble(Members.get(owner).get("enable_deposid")), 0.001);
	}

	/** A step the order's status no longer allows fails and changes nothing: a stale screen refuses an accepted order. */
	@Test
	public void stepsOutOfTurnAreRefused() throws Exception {
		String owner = Members.add("13800420001", "pw");
		String renter = renter("13800420002");
		pay(renter, order(renter, car(owner), 1));
		as(owner);
		ActOrderOwnerModel stale = ownerOrder(R.id.order_owner_waitconfirm, 2);
		ActOrderOwnerModel model = ownerOrder(R.id.order_owner_waitconfirm, 2);
		tap(model, R.id.orderowner_step1_accept);
		toast("成功接受订单");
		String balance = Members.get(renter).get("enable_deposid");
		tap(stale, R.id.orderowner_step1_refuse);
		toast("拒绝订单失败，请稍后重试");
		assertEquals(balance, Members.get(renter).get("enable_deposid"));
		assertEquals(1, ownerList(owner, "PROC2").length());
	}

	/** Settled before the renter rates (flag 10): the finished tab offers the rating, which ends the order (7). */
	@Test
	public void settledOrderIsRatedAfterwards() throws Exception {
		String owner = Members.add("13800430001", "pw");
		String renter = renter("13800430002");
		JSONObject order = order(renter, car(owner), 1);
		pay(renter, order);
		for (String path : new String[] { "Order/doOwnerAcceptOrder", "Order/doCollectCar", "Order/doMemberReturnCar", "Order/doOwnerReturnCar" })
			step(path, path.contains("Owner") ? owner : renter, order);
		ActOrderRenterModel model = renterOrder(R.id.order_renter_finished, 10);
		tap(model, R.id.orderrenter_step10_submit);
		toast("评价提交成功");
		ActRenterOrderList list = Robolectric.buildActivity(ActRenterOrderList.class).setup().get();
		list.findViewById(R.id.order_renter_finished).performClick();
		shows((ListView) list.findViewById(R.id.order_renter_listview), "订单已结束");
	}

	/** Paying short: the screen sends the renter to recharge; a balance the server no longer has is told. */
	@Test
	public void payingShortOfMoney() throws Exception {
		String car = car(Members.add("13800440001", "pw"));
		String poor = Jobs.login("13800440002", "pw");
		order(poor, car, 1);
		ActOrderRenterModel model = renterOrder(R.id.order_renter_waitpay, 1);
		tap(model, R.id.orderrenter_step2_payconfirm);
		assertTrue(Jobs.texts(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView()).contains("您的违章押金不足 2000 元"));
		button(DialogInterface.BUTTON_POSITIVE);
		assertEquals(24, Shadows.shadowOf(model).getNextStartedActivityForResult().requestCode);

		String renter = renter("13800440003");
		pay(renter, order(renter, car, 2)); // the balance shown at login is no longer there
		// three days, 360 + 90: within the 500 LoginInfo still holds, above the 350 left
		post("Order/doPlaceOrder", "memberId", renter, "epw", epw(renter), "car_id", car,
				"start_time", LocalDate.now().plusDays(3) + " 09:00:00", "stop_time", LocalDate.now().plusDays(6) + " 09:00:00");
		model = renterOrder(R.id.order_renter_waitpay, 1);
		tap(model, R.id.orderrenter_step2_payconfirm);
		button(DialogInterface.BUTTON_POSITIVE);
		toast("余额不足，请先到平台上充值");
		assertEquals(View.VISIBLE, model.findViewById(R.id.orderrenter_step2_payconfirm).getVisibility());
	}

	/** On both order lists, the first tab's answer that lands after another tab was chosen is dropped. */
	@Test
	public void lateAnswerOfAnotherTabIsDropped() throws Exception {
		String owner = Members.add("13800450001", "pw");
		String renter = renter("13800450002"), car = car(owner);
		order(renter, car, 1); // the renter's first tab
		pay(renter, order(renter, car, 2)); // the owner's first tab
		lateFirstAnswer(ActRenterOrderList.class, R.id.order_renter_listview, R.id.order_renter_waitreturn,
				"/app.php/Order/doGetMemberOrderList");
		as(owner);
		lateFirstAnswer(ActOrderOwnerList.class, R.id.order_owner_listview, R.id.order_owner_waitreturn,
				"/app.php/Order/doGetOwnerOrderList");
	}

	/** Holds the list's first answer on the server until another tab's has landed; the late one must show nothing. */
	private static void lateFirstAnswer(Class<? extends Activity> type, int list, int tab, String path) throws Exception {
		Activity act;
		List<Thread> late;
		ShadowToast.reset();
		synchronized (Cars.class) {
			act = Robolectric.buildActivity(type).setup().get();
			Jobs.waitFor("the first tab's request", () -> threads("server.Cars", Thread.State.BLOCKED).size() == 1);
			late = threads(type.getName(), null);
			BackendServer.faults.put(path, "\"NORESULT\""); // the other tab's answer, past the lock
			act.findViewById(tab).performClick();
			toast("没有相关订单");
		}
		late.get(0).join(10000);
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, ((ListView) act.findViewById(list)).getCount());
	}

	/** The photo screen tells when the photos can't be fetched and when the upload fails. */
	@Test
	public void photoFailuresAreTold() throws Exception {
		String renter = renter("13800460002");
		JSONObject order = order(renter, car(Members.add("13800460001", "pw")), 1);
		try (AutoCloseable off = Jobs.dropCalls("/app.php/File/doGetCollectCarPhoto")) {
			photos(order);
			toast("网络连接超时，请稍后重试");
		}
		ActTakeCarPhoto photos = photos(order).get();
		GridView grid = (GridView) photos.findViewById(R.id.photo_insure_grid);
		Jobs.waitFor("the add tile", () -> grid.getCount() == 1);
		BackendServer.faults.put("/app.php/File/doCollectCarPhoto", "oops");
		grid.performItemClick(null, 0, 0);
		Jobs.album(photos, 40, 30);
		toast("网络连接错误，错误代码为 500");
	}

	/** A photo taken while the screen was recreated behind the camera is still uploaded. */
	@Test
	public void photoTakenAcrossRecreation() throws Exception {
		String renter = renter("13800470002");
		ActivityController<ActTakeCarPhoto> c = photos(order(renter, car(Members.add("13800470001", "pw")), 1));
		GridView grid = (GridView) c.get().findViewById(R.id.photo_insure_grid);
		Jobs.waitFor("the add tile", () -> grid.getCount() == 1);
		grid.performItemClick(null, 0, 0);
		Jobs.pick("相机");
		Uri out = Shadows.shadowOf(c.get()).getNextStartedActivityForResult().intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		c.recreate();
		GridView again = (GridView) c.get().findViewById(R.id.photo_insure_grid);
		Jobs.waitFor("the add tile again", () -> again.getCount() == 1);
		try (FileOutputStream f = new FileOutputStream(out.getPath())) {
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, f);
		}
		Shadows.shadowOf(c.get()).callOnActivityResult(25, Activity.RESULT_OK, null);
		Jobs.waitFor("the photo", () -> again.getCount() == 2);
	}

	// ---- the renter's and the owner's screens

	/** ActRenterOrderList (as FrgRenter opens it) on a tab holding one order, whose detail it opens. */
	private static ActOrderRenterModel renterOrder(int tab, int flag) {
		return Jobs.next(open(ActRenterOrderList.class, tab, R.id.order_renter_listview, flag), ActOrderRenterModel.class);
	}

	/** ActOrderOwnerList (as FrgOwner opens it) on a tab holding one order, whose detail it opens. */
	private static ActOrderOwnerModel ownerOrder(int tab, int flag) {
		return Jobs.next(open(ActOrderOwnerList.class, tab, R.id.order_owner_listview, flag), ActOrderOwnerModel.class);
	}

	/** Lets the first tab's list land (a later reply would replace the chosen tab's), then opens the tab's one order. */
	private static Activity open(Class<? extends Activity> type, int tab, int listView, int flag) {
		int toasts = ShadowToast.shownToastCount();
		Activity list = Robolectric.buildActivity(type).setup().get();
		ListView lv = (ListView) list.findViewById(listView);
		Jobs.waitFor("the first tab", () -> lv.getCount() > 0 || ShadowToast.shownToastCount() > toasts);
		list.findViewById(tab).performClick();
		shows(lv, new OrderStatusMap().getStatusString(flag));
		lv.performItemClick(null, 0, 0);
		return list;
	}

	/** ActTakeCarPhoto for the order's pick-up photos, as ActOrderRenterModel opens it. */
	private static ActivityController<ActTakeCarPhoto> photos(JSONObject order) {
		IntentHelper.addObjectForKey("photo_title", "photo_car");
		IntentHelper.addObjectForKey("renterorder_to_takephoto", order);
		return Robolectric.buildActivity(ActTakeCarPhoto.class).setup();
	}

	/** The threads whose stack runs through the given class, in the given state (null: any). */
	private static List<Thread> threads(String frame, Thread.State state) {
		List<Thread> out = new ArrayList<Thread>();
		for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet())
			if ((state == null || e.getKey().getState() == state) && Arrays.toString(e.getValue()).contains(frame))
				out.add(e.getKey());
		return out;
	}

	/** Adds a photo from the album on the photo screen; returns its grid once the photo shows before the add tile. */
	private static GridView addPhoto(ActTakeCarPhoto photos, String title) throws Exception {
		assertEquals(title, text(photos, R.id.photo_insure_title));
		GridView grid = (GridView) photos.findViewById(R.id.photo_insure_grid);
		Jobs.waitFor("the add tile", () -> grid.getCount() == 1);
		grid.performItemClick(null, 0, 0);
		Jobs.album(photos, 40, 30);
		Jobs.waitFor("the photo", () -> grid.getCount() == 2);
		return grid;
	}

	private static void shows(ListView lv, String status) {
		Jobs.waitFor(status, () -> lv.getCount() == 1 && Jobs.texts(lv).contains(status));
	}

	/** Taps a button once the screen shows it. */
	private static void tap(Activity act, int id) {
		Jobs.waitFor("button shown", () -> act.findViewById(id).isShown());
		act.findViewById(id).performClick();
	}

	private static String screen(Activity act) {
		return Jobs.texts(act.getWindow().getDecorView());
	}

	private static void toast(String text) {
		Jobs.waitFor(text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	private static void button(int which) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
		Shadows.shadowOf(Looper.getMainLooper()).idle(); // the dialog posts the click
	}

	private static String text(Activity act, int id) {
		return ((TextView) act.findViewById(id)).getText().toString();
	}

	/** A touch at the given part of the bar's width puts its right thumb on the nearest tick. */
	private static void touch(RangeBar bar, float at) {
		Jobs.waitFor("the bar laid out", () -> bar.getWidth() > 0);
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP })
			bar.onTouchEvent(MotionEvent.obtain(0, 0, action, bar.getWidth() * at, 10, 0));
	}

	// ---- setting up through the server's own paths

	/** A form POST as the app sends it; returns the reply. */
	static String post(String path, String... form) throws Exception {
		return Jobs.post("https://www.rentcar.example/app.php/" + path, form);
	}

	private static String epw(String id) {
		return Members.get(id).get("password");
	}

	/** Logs the member in, as the login leaves LoginInfo. */
	private static void as(String id) {
		LoginInfo.getInstance().setDataToUserInfoEntity(new JSONObject(Members.get(id)));
		LoginInfo.getInstance().setIsLogin(true);
	}

	/** A logged-in renter who recharged 2500: the 2000 deposit and 500 to spend. */
	private static String renter(String phone) throws Exception {
		String id = Jobs.login(phone, "pw");
		post("Pay/doRechargeReturn", "memberId", id, "epw", epw(id), "amount", "2500", "pay_way", "Alipay", "order_sn", "R" + phone);
		as(id);
		return id;
	}

	/** The owner's car (120 a day), registered with its place, photos and documents, and approved. */
	private static String car(String owner) throws Exception {
		return Jobs.car(owner, owner + "X", "10101", "1", "0", "广东省深圳市南山区科技园", 22.54, 113.95);
	}

	/** The renter's order of the car for a day from today, 9:00 to 18:00: 120 rent and 30 insurance. */
	private static JSONObject order(String renter, String car, int day) throws Exception {
		String date = LocalDate.now().plusDays(day).toString();
		return new JSONObject(post("Order/doPlaceOrder", "memberId", renter, "epw", epw(renter), "car_id", car,
				"start_time", date + " 09:00:00", "stop_time", date + " 18:00:00"));
	}

	private static void pay(String renter, JSONObject order) throws Exception {
		assertEquals("\"T_OK\"", post("Pay/doPayRental", "memberId", renter, "epw", epw(renter), "amount", "150",
				"pay_way", "Alipay", "order_sn", order.getString("order_sn")));
	}

	private static String step(String path, String member, JSONObject order) throws Exception {
		return post(path, "member_id", member, "epw", epw(member), "order_sn", order.getString("order_sn"), "oid", order.getString("id"));
	}

	private static JSONArray ownerList(String owner, String tab) throws Exception {
		return new JSONArray(post("Order/doGetOwnerOrderList", "ownerId", owner, "epw", epw(owner), "status", tab));
	}
}
