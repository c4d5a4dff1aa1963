/*
 * Drives the membership hub (ActTravel), the promotion screens and their purchases under
 * Robolectric against the server set up by Jobs.server(), checking both the dialogs the app shows
 * and the member record that Members keeps. Each test makes a logged-in member with member(),
 * which writes balance and deposit to the server record and then copies that record into
 * LoginInfo, so app and server start from the same numbers. The dialog(), buy() and checkIn()
 * helpers poll for the newest showing alert dialog that differs from the one passed in, which is
 * how one result is told apart from the one before it. Failures are forced by Jobs.dropCalls on
 * one path inside a try block, and holding the Members class lock keeps a server answer back while
 * the screen turns.
 */
package frg.findcars;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Locale;

import beltevia.ActBelteVia_M;
import cyralin.base2.ActMain;
import cyralin.base2.Jobs;
import cyralin.base2.R;
import cyralin.base2.wxapi.WXPayEntryActivity;
import other.MoneyJobsTest;
import selvimex.HtmlBody;
import server.Members;
import util.IntentHelper;
import util.LoginInfo;

/** The membership hub and the promotions, against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class MembershipJobsTest {

	@Before
	public void setUp() {
		// Runs before each test; every test then adds its own member under a phone number no other
		// test uses.
		Jobs.server();
		// The flag is static and so outlives a test; it is set back to false so a payment screen
		// left alone counts as unpaid.
		WXPayEntryActivity.sPaid = false;
	}

	/**
	 * From the home tab to the hub: its page, a check-in once a day (points, or coins for a premium member),
	 * membership bought from the balance.
	 */
	@Test
	public void membershipHub() throws Exception {
		// 3000 to spend and no deposit: exactly the membership price that is bought below.
		String id = member("13900002301", 3000, 0);
		ActMain main = Robolectric.buildActivity(ActMain.class).setup().get();
		main.findViewById(R.id.frg_findcars_money).performClick();
		ActTravel travel = Jobs.next(main, ActTravel.class);
		String url = shadowOf((WebView) travel.findViewById(R.id.act_travel_webpage)).getLastLoadedUrl();
		// The hub's page is fetched again through Jobs.page from the URL the WebView last loaded,
		// and its text is checked.
		assertTrue(Jobs.page(url).contains("会员权益"));

		// With null as the earlier dialog, any alert dialog that is showing counts as the result.
		AlertDialog d = checkIn(travel, null);
		assertEquals("恭喜您签到成功", message(d));
		// A non-premium check-in adds 10 points, seen both in LoginInfo and in the server record.
		assertEquals("10", LoginInfo.getInstance().getPoint());
		assertEquals("10", Members.get(id).get("point"));
		// Passing the first result makes dialog() wait for a new dialog rather than return the old
		// one, here the refusal of a second check-in on the same day.
		d = checkIn(travel, d);
		assertEquals("每天只能签到一次，您今天已签到", message(d));

		// Paid from the balance: 3000 - 3000 leaves 0, stored by the server as "0.00", and
		// membership goes to "2".
		d = buy(travel, R.id.act_travel_buy, d);
		assertEquals("您已成功购买示例出行VIP", message(d));
		assertEquals("2", LoginInfo.getInstance().getMembership());
		assertEquals(0, Double.parseDouble(LoginInfo.getInstance().getEnable_deposid()), 0.001);
		assertEquals("2", Members.get(id).get("membership"));
		assertEquals("0.00", Members.get(id).get("enable_deposid"));

		// member() copied this record into LoginInfo before membership was changed, so LoginInfo
		// must be set to "2" by hand on the next line as well.
		String premium = member("13900002302", 0, 0);
		Members.get(premium).put("membership", "2");
		LoginInfo.getInstance().setMembership("2");
		// The same hub screen now reads the premium member from LoginInfo, so the check-in pays 10
		// coins instead of points.
		checkIn(travel, d);
		assertEquals("10", LoginInfo.getInstance().getCoin());
		assertEquals("10", Members.get(premium).get("coin"));
	}

	/** Short of the price, the hub sends the purchase to ActBelteVia_M, where the unpaid payment changes nothing. */
	@Test
	public void membershipShortOfBalanceGoesToPayment() throws Exception {
		// Balance 1000, price 3000: the hub offers to pay the shortfall.
		String id = member("13900002303", 1000, 2000);
		ActTravel travel = Robolectric.buildActivity(ActTravel.class).setup().get();
		travel.findViewById(R.id.act_travel_buy).performClick();
		AlertDialog recharge = dialog(null);
		assertEquals("您的可用余额不足3000 元，请先到平台进行充值", message(recharge));
		recharge.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The click is posted, so the main looper is run before the payment screen is looked for.
		shadowOf(Looper.getMainLooper()).idle();
		final ActBelteVia_M pay = Jobs.next(travel, ActBelteVia_M.class);
		assertEquals("购买会员", ((TextView) pay.findViewById(R.id.alipay_rent_title_m)).getText().toString());
		// The amount to pay is the shortfall: 3000 price - 1000 balance = 2000.
		assertEquals("2000", ((TextView) pay.findViewById(R.id.alipay_recharge_m)).getText().toString());

		assertEquals("upmp", MoneyJobsTest.pay(pay, R.id.alipay_confirm_yinlian_m).getString("channel"));
		// With the payment left unpaid, the failure is told and neither membership nor balance
		// changes.
		assertEquals("支付失败，无法购买Acme高级会员。", message(dialog(recharge)));
		assertEquals("1", LoginInfo.getInstance().getMembership());
		assertEquals("1", Members.get(id).get("membership"));
		assertEquals("1000.00", Members.get(id).get("enable_deposid"));
	}

	/** Three promotions from the server, the second one's page, then the package bought from the balance. */
	@Test
	public void promotions() throws Exception {
		// 3500 balance and the 2000 deposit needed for a promotion.
		String id = member("13900002401", 3500, 2000);
		ActTravel travel = Robolectric.buildActivity(ActTravel.class).setup().get();
		travel.findViewById(R.id.act_travel_apply).performClick();
		ActivityController<ActActivityList> c = Robolectric.buildActivity(ActActivityList.class,
				shadowOf(travel).getNextStartedActivity()).setup();
		pictures(c.get());
		// recreate() yields a new list instance, so pictures() waits again on that one.
		c.recreate(); // rotated, the list shows its pictures again
		ActActivityList list = pictures(c.get());
		list.findViewById(R.id.act_activitylist_btn2).performClick();
		ActActivityDetail detail = Jobs.next(list, ActActivityDetail.class);
		String url = shadowOf((WebView) detail.findViewById(R.id.web_page_content)).getLastLoadedUrl();
		assertTrue(Jobs.page(url).contains("周末租车优惠"));

		detail.findViewById(R.id.act_activitybuy_btn1).performClick();
		ActActivityBuy buy = Jobs.next(detail, ActActivityBuy.class);
		assertEquals("活动详情", ((TextView) buy.findViewById(R.id.web_page_title)).getText().toString());
		assertTrue(Jobs.page(shadowOf((WebView) buy.findViewById(R.id.web_page_content)).getLastLoadedUrl()).contains("活动详情"));
		AlertDialog d = buy(buy, R.id.act_activitybuy_btn1, null);
		assertEquals("付款成功，购买成功", message(d));
		// The package costs 3000: 3500 - 3000 leaves 500 in LoginInfo and "500.00" on the server.
		assertEquals(500, Double.parseDouble(LoginInfo.getInstance().getEnable_deposid()), 0.001);
		assertEquals("500.00", Members.get(id).get("enable_deposid"));
	}

	/** Without the deposit the app refuses; with a balance the server no longer holds, the server refuses. */
	@Test
	public void promotionBalanceLimits() throws Exception {
		// Deposit 1999 is one short of 2000, so the app refuses before anything reaches the
		// server.
		String id = member("13900002402", 3000, 1999);
		IntentHelper.addObjectForKey("web_page_url", new HtmlBody("活动详情", "http://www.carrental.example/app/product001/index.html"));
		ActActivityBuy buy = Robolectric.buildActivity(ActActivityBuy.class).setup().get();
		buy.findViewById(R.id.act_activitybuy_btn1).performClick();
		AlertDialog d = dialog(null);
		assertEquals("您的违章押金不足 2000 元，请先到平台进行充值", message(d));

		// LoginInfo now shows the full deposit, so the app's own check passes.
		LoginInfo.getInstance().setUnenable_deposid("2000.00");
		// Spends 1 on the server only: the server holds 2999 while LoginInfo still says 3000,
		// below the 3000 price, so the server refuses.
		Members.pay(id, 1, "别处付款");
		d = buy(buy, R.id.act_activitybuy_btn1, d);
		assertEquals("付款失败，购买失败，失败原因：\"AMOUNT_NOT_ENOUGH\"", message(d));
		// After the refusal neither side moves: LoginInfo keeps 3000 and the server keeps 2999.00.
		assertEquals(3000, Double.parseDouble(LoginInfo.getInstance().getEnable_deposid()), 0.001);
		assertEquals("2999.00", Members.get(id).get("enable_deposid"));
	}

	/** A failed check-in or purchase is told and closes the loading dialog. */
	@Test
	public void hubFailuresAreTold() throws Exception {
		String id = member("13900002304", 3000, 0);
		ActTravel travel = Robolectric.buildActivity(ActTravel.class).setup().get();
		// While the block is open the check-in call fails, and the app shows its timeout toast.
		try (AutoCloseable off = Jobs.dropCalls("/app.php/Member/doCheckIn")) {
			travel.findViewById(R.id.act_travel_signin).performClick();
			Jobs.waitFor("the failure", () -> "网络连接超时，签到失败，请稍后重试".equals(ShadowToast.getTextOfLatestToast()));
		}
		try (AutoCloseable off = Jobs.dropCalls("/app.php/Order/doBuyPackage")) {
			travel.findViewById(R.id.act_travel_buy).performClick();
			// Confirms the membership purchase, whose call is dropped in the same way.
			dialog(null).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			Jobs.waitFor("the failure", () -> "网络连接超时，购买失败，请稍后重试".equals(ShadowToast.getTextOfLatestToast()));
		}
		// After both failures the latest dialog, the loading dialog, is no longer showing.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals("1", Members.get(id).get("membership"));
	}

	/** A failed purchase is told; a purchase rotated while it runs. */
	@Test
	public void promotionPurchaseFailedAndRotated() throws Exception {
		member("13900002403", 3000, 2000);
		IntentHelper.addObjectForKey("web_page_url", new HtmlBody("活动详情", "http://www.carrental.example/app/product001/index.html"));
		ActivityController<ActActivityBuy> c = Robolectric.buildActivity(ActActivityBuy.class).setup();
		try (AutoCloseable off = Jobs.dropCalls("/app.php/Order/doBuyPackage")) {
			c.get().findViewById(R.id.act_activitybuy_btn1).performClick();
			dialog(null).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			Jobs.waitFor("the failure", () -> "网络连接超时，无法购买VIP，请稍后重试".equals(ShadowToast.getTextOfLatestToast()));
		}
		AlertDialog confirm;
		// Click, confirm and rotation all happen while the reply is held, so it lands on the
		// recreated screen.
		synchronized (Members.class) { // the server's answer waits for this lock
			c.get().findViewById(R.id.act_activitybuy_btn1).performClick();
			confirm = ShadowAlertDialog.getLatestAlertDialog();
			FindingJobsTest.press(AlertDialog.BUTTON_POSITIVE);
			Jobs.rotate(c);
		}
		assertEquals("活动详情", ((TextView) c.get().findViewById(R.id.web_page_title)).getText().toString());
		// The result is a new dialog, distinct from the confirmation.
		assertEquals("付款成功，购买成功", message(dialog(confirm)));
	}

	/** Waits for the three pictures of the promotions list; returns the list. */
	private static ActActivityList pictures(final ActActivityList list) {
		// A picture counts as loaded only when its view holds a BitmapDrawable with a bitmap; all
		// three must be loaded.
		Jobs.waitFor("the three pictures", () -> {
			for (int img : new int[] { R.id.act_activitylist_img1, R.id.act_activitylist_img2, R.id.act_activitylist_img3 }) {
				Drawable d = ((NetworkImageView) list.findViewById(img)).getDrawable();
				if (!(d instanceof BitmapDrawable) || ((BitmapDrawable) d).getBitmap() == null) // before its picture: empty
					return false;
			}
			return true;
		});
		// Returns the same list so the call can be used inline.
		return list;
	}

	/** A logged-in member with this available balance and deposit. */
	public static String member(String phone, double balance, double deposit) throws Exception {
		// The password is "pw" followed by the phone number.
		String id = Members.add(phone, "pw" + phone);
		// A balance of zero or less is not credited at all.
		if (balance > 0)
			Members.credit(id, balance, "充值");
		// Locale.US keeps the decimal point a dot whatever the default locale: 1999 becomes
		// "1999.00".
		Members.get(id).put("unenable_deposid", String.format(Locale.US, "%.2f", deposit));
		// Copies the server record as it is now; later changes to the record alone do not reach
		// LoginInfo.
		LoginInfo.getInstance().setDataToUserInfoEntity(new JSONObject(Members.get(id)));
		LoginInfo.getInstance().setIsLogin(true);
		return id;
	}

	/**
	 * Taps check-in and waits for a result dialog other than the one given.
	 */
	private static AlertDialog checkIn(ActTravel travel, AlertDialog before) {
		travel.findViewById(R.id.act_travel_signin).performClick();
		return dialog(before);
	}

	/** Buy, confirm, and the result. */
	private static AlertDialog buy(Activity act, int button, AlertDialog before) {
		act.findViewById(button).performClick();
		AlertDialog confirm = dialog(before);
		// Passing the confirmation to dialog() keeps it from being returned as the result.
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		return dialog(confirm);
	}

	/** Waits for an alert dialog other than the one given. */
	public static AlertDialog dialog(final AlertDialog before) {
		// Polls until the latest alert dialog is set, is not the earlier one and is showing.
		Jobs.waitFor("a dialog", () -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			return d != null && d != before && d.isShowing();
		});
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	public static String message(AlertDialog d) {
		// String.valueOf turns a missing message into "null", so assertions compare strings either
		// way.
		return String.valueOf(shadowOf(d).getMessage());
	}
}
