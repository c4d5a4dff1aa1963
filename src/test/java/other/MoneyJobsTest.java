/*
 * Runs the recharge and coupon jobs from the main screen through to the server's answers. pay taps
 * a channel button and waits for the activity start that carries the server's charge. It then runs
 * WXPayEntryActivity on that intent and feeds its result back to the paying screen. The static
 * WXPayEntryActivity.sPaid decides whether that run reports paid and is cleared after each test.
 * message reads the latest alert dialog, where the paying screen tells the outcome.
 */
package other;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v7.widget.RecyclerView;
import android.webkit.WebView;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.Callable;

import beltevia.ActBelteVia;
import cyralin.base2.ActMain;
import cyralin.base2.Jobs;
import cyralin.base2.R;
import cyralin.base2.wxapi.WXPayEntryActivity;
import util.LoginInfo;

/** Money jobs from their starts against the replacement server: recharge and coupons. */
@RunWith(RobolectricTestRunner.class)
public class MoneyJobsTest {

	/**
	 * sPaid is static and outlives each test, so clearing it makes the next test start unpaid.
	 */
	@After
	public void unpaid() {
		WXPayEntryActivity.sPaid = false;
	}

	/** FrgFindCars, ActRecharge with its notice page, then ActBelteVia; unpaid is told, paid fills the deposit and returns the result. */
	@Test
	public void rechargeFromFindCars() throws Exception {
		Jobs.login("13900090101", "pw");
		ActMain main = Robolectric.buildActivity(ActMain.class).setup().get();
		main.findViewById(R.id.frg_findcars_recharge).performClick();
		final ActRecharge notice = Jobs.next(main, ActRecharge.class);
		// Waits until the notice screen's WebView has loaded its recharge page.
		Jobs.waitFor("the notice page", new Callable<Boolean>() {
			public Boolean call() {
				return "http://www.rental.example/html/appverone/recharge/index.html".equals(Shadows.shadowOf(
						(WebView) notice.findViewById(R.id.act_recharge_alertpage_webview)).getLastLoadedUrl());
			}
		});
		notice.findViewById(R.id.act_recharge_alertpage_chargenow).performClick();
		ActBelteVia pay = Jobs.next(notice, ActBelteVia.class);
		((EditText) pay.findViewById(R.id.alipay_recharge)).setText("2300");

		// sPaid is still false, so this run reports failure.
		JSONObject charge = pay(pay, R.id.alipay_confirm_alipay);
		assertEquals("alipay", charge.getString("channel"));
		// The amount is 100 times the entered value: 2300 gives 230000.
		assertEquals(230000, charge.getInt("amount"));
		assertEquals("支付失败", message());
		assertFalse(pay.isFinishing());
		// An unpaid charge leaves the held deposit at 0.00 and the screen open.
		assertEquals("0.00", LoginInfo.getInstance().getUnenable_deposid());

		WXPayEntryActivity.sPaid = true;
		pay(pay, R.id.alipay_confirm_alipay);
		assertEquals("支付成功", message());
		assertTrue(pay.isFinishing());
		// The 2300 paid is split into 2000 held as deposit and 300 available.
		assertEquals("2000", LoginInfo.getInstance().getUnenable_deposid());
		assertEquals(300.0, Double.parseDouble(LoginInfo.getInstance().getEnable_deposid()), 0);
		// The screen returns an OK result to its caller, with the price and an order number ending
		// in the member id.
		ShadowActivity sa = Shadows.shadowOf(pay);
		assertEquals(Activity.RESULT_OK, sa.getResultCode());
		assertEquals("2300", sa.getResultIntent().getStringExtra("alipay_pay_price"));
		assertTrue(sa.getResultIntent().getStringExtra("alipay_order_num").endsWith(LoginInfo.getInstance().getId()));
	}

	/** FrgRenter's coupon button lists the member's coupons with their titles, details and end dates. */
	@Test
	public void couponsFromRenterTab() throws Exception {
		Jobs.login("13900090102", "pw");
		ActMain main = Robolectric.buildActivity(ActMain.class).setup().get();
		// The wait counts the RecyclerView's child views until both coupons are shown.
		main.findViewById(R.id.frg_renter_coupon).performClick();
		final ActCouponList list = Jobs.next(main, ActCouponList.class);
		final RecyclerView rv = (RecyclerView) list.findViewById(R.id.act_coupon_recyclerview);
		Jobs.waitFor("the coupons", new Callable<Boolean>() {
			public Boolean call() {
				return rv.getChildCount() == 2;
			}
		});
		// The end date is today plus 30 days. 30 × 86400000 = 2592000000 exceeds the int range, so
		// the long literal keeps the product from overflowing.
		String day = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(System.currentTimeMillis() + 30 * 86400000L));
		String first = Jobs.texts(rv.getChildAt(0));
		// Only the first coupon is checked in full. The second has only its title checked.
		assertTrue(first, first.startsWith("优惠类型：新人租车券50元\n详情：注册赠送，租车时抵扣50元\n有效期截止到：" + day));
		assertTrue(Jobs.texts(rv.getChildAt(1)).startsWith("优惠类型：新人租车券100元"));
	}

	/** Recharge and coupons rotated: the notice keeps its page and the coupon list its coupons; offline, the coupon list is not left blocked. */
	@Test
	public void rotatedAndOffline() throws Exception {
		Jobs.login("13900090103", "pw");
		final ActivityController<ActRecharge> notice = Robolectric.buildActivity(ActRecharge.class).setup();
		final String page = "http://www.rental.example/html/appverone/recharge/index.html";
		Jobs.waitFor("the notice page", () -> page.equals(Shadows.shadowOf(
				(WebView) notice.get().findViewById(R.id.act_recharge_alertpage_webview)).getLastLoadedUrl()));
		// After recreate, the notice must show the same page at once, with no wait.
		notice.recreate();
		assertEquals(page, Shadows.shadowOf((WebView) notice.get().findViewById(R.id.act_recharge_alertpage_webview)).getLastLoadedUrl());

		final ActivityController<ActCouponList> list = Robolectric.buildActivity(ActCouponList.class).setup();
		Jobs.waitFor("the coupons", () -> ((RecyclerView) list.get().findViewById(R.id.act_coupon_recyclerview)).getChildCount() == 2);
		list.recreate();
		// The recreated list must fill to two coupons again.
		Jobs.waitFor("the coupons again", () -> ((RecyclerView) list.get().findViewById(R.id.act_coupon_recyclerview)).getChildCount() == 2);

		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, the next screen sees the device as offline.
		Shadows.shadowOf(cm).setActiveNetworkInfo(null);
		Robolectric.buildActivity(ActCouponList.class).setup();
		// The screen must give the disconnected toast and must not leave its loading dialog
		// showing.
		assertEquals("网络连接已断开，请先连接网络！", ShadowToast.getTextOfLatestToast());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	/** Taps a channel button, runs the payment stand-in on the charge the server made and hands its answer back; returns the charge. */
	public static JSONObject pay(final Activity act, int button) throws Exception {
		// The click makes the screen ask the server for a charge, which comes back as an activity
		// start.
		act.findViewById(button).performClick();
		final ShadowActivity sa = Shadows.shadowOf(act);
		final Intent[] started = new Intent[1];
		// Polls the started-activity queue until an intent with the charge extra turns up.
		Jobs.waitFor("the charge", new Callable<Boolean>() {
			public Boolean call() {
				started[0] = sa.getNextStartedActivity(); // earlier starts of the test's screens are passed over
				return started[0] != null && started[0].hasExtra("com.pingplusplus.android.PaymentActivity.CHARGE");
			}
		});
		// The result comes from building WXPayEntryActivity on that exact intent. receiveResult
		// then hands it to act as a returning activity would.
		Activity stand = Robolectric.buildActivity(WXPayEntryActivity.class, started[0]).setup().get();
		sa.receiveResult(started[0], Shadows.shadowOf(stand).getResultCode(), Shadows.shadowOf(stand).getResultIntent());
		// Returns the charge JSON that the server put into the intent.
		return new JSONObject(started[0].getStringExtra("com.pingplusplus.android.PaymentActivity.CHARGE"));
	}

	public static String message() {
		// This reads the latest alert dialog shown anywhere, so it must be called right after the
		// outcome appears.
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		return Shadows.shadowOf(d).getMessage().toString();
	}
}
