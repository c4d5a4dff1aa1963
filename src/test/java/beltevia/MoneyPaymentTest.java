package beltevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import cyralin.base2.Jobs;
import cyralin.base2.R;
import cyralin.base2.wxapi.WXPayEntryActivity;
import frg.findcars.FindingJobsTest;
import order.OrderParcel;
import other.MoneyJobsTest;
import server.Members;
import server.Site;
import util.IntentHelper;
import util.LoginInfo;

/** The payment screen's rules (channels, amounts) and the recharge result its request-24 caller reads. */
@RunWith(RobolectricTestRunner.class)
public class MoneyPaymentTest {

	@After
	public void unpaid() {
		WXPayEntryActivity.sPaid = false;
	}

	/** ActBelteVia as its callers open it. */
	static ActBelteVia payScreen(String amount) {
		IntentHelper.addObjectForKey("pay_parcel",
				new OrderParcel("平台充值", BelteViaUtil.createOrderNumber(LoginInfo.getInstance().getId()), 0d));
		ActBelteVia pay = Robolectric.buildActivity(ActBelteVia.class).setup().get();
		((EditText) pay.findViewById(R.id.alipay_recharge)).setText(amount);
		return pay;
	}

	/** The UnionPay and Baidu buttons charge through their own channels; an amount that is not a positive integer asks for none. */
	@Test
	public void channelsAndAmounts() throws Exception {
		Jobs.login("13900090201", "pw");
		ActBelteVia pay = payScreen("100");
		assertEquals("upmp", MoneyJobsTest.pay(pay, R.id.alipay_confirm_yinlian).getString("channel"));
		assertEquals("bfb", MoneyJobsTest.pay(pay, R.id.alipay_confirm_baidu).getString("channel"));

		((EditText) pay.findViewById(R.id.alipay_recharge)).setText("0");
		ShadowToast.reset();
		pay.findViewById(R.id.alipay_confirm_alipay).performClick();
		Jobs.waitFor("idle", () -> true);
		assertEquals("请输入合法的金额", ShadowToast.getTextOfLatestToast());
		assertNull(Shadows.shadowOf(pay).getNextStartedActivity());
	}

	/** Left while its charge is requested, the screen drops the answer that comes after it has gone. */
	@Test
	public void leftWhileTheChargeIsRequested() throws Exception {
		Jobs.login("13900090203", "pw");
		IntentHelper.addObjectForKey("pay_parcel",
				new OrderParcel("平台充值", BelteViaUtil.createOrderNumber(LoginInfo.getInstance().getId()), 0d));
		ActivityController<ActBelteVia> c = Robolectric.buildActivity(ActBelteVia.class).setup();
		((EditText) c.get().findViewById(R.id.alipay_recharge)).setText("100");
		synchronized (Site.class) { // the server's charge waits for this lock
			c.get().findViewById(R.id.alipay_confirm_alipay).performClick();
			c.pause().stop().destroy();
			Shadows.shadowOf(Looper.getMainLooper()).idle();
		}
		FindingJobsTest.posted();
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		assertNull(Shadows.shadowOf(c.get()).getNextStartedActivity());
	}

	/** A paid recharge handed back to the rental page that asked for it (request 24): the server records it and LoginInfo follows. */
	@Test
	public void rechargeResultReachesServer() throws Exception {
		ActRentalPage rental = RentalJobsTest.rentalPage(FindingJobsTest.car("10101", "1", 120, FindingJobsTest.NANSHAN,
				22.54, 113.95), "13900090202", 0);
		String id = LoginInfo.getInstance().getId();
		RentalJobsTest.choose(rental, true, 1, "10:00");
		RentalJobsTest.choose(rental, false, 1, "14:00");
		Button confirm = rental.findViewById(R.id.rental_btn_confirm);
		confirm.performClick();
		Jobs.waitFor("the price", () -> confirm.getText().equals("立即付款"));
		confirm.performClick();
		FindingJobsTest.press(AlertDialog.BUTTON_POSITIVE);
		Intent asked = Shadows.shadowOf(rental).getNextStartedActivity();

		WXPayEntryActivity.sPaid = true;
		ActBelteVia pay = Robolectric.buildActivity(ActBelteVia.class, asked).setup().get();
		((EditText) pay.findViewById(R.id.alipay_recharge)).setText("2500");
		MoneyJobsTest.pay(pay, R.id.alipay_confirm_weixin);
		Shadows.shadowOf(rental).receiveResult(asked, Shadows.shadowOf(pay).getResultCode(), Shadows.shadowOf(pay).getResultIntent());
		Jobs.waitFor("the member from the server", () -> "500.00".equals(LoginInfo.getInstance().getEnable_deposid()));
		assertEquals("2000.00", LoginInfo.getInstance().getUnenable_deposid());
		assertEquals("500.00", Members.get(id).get("enable_deposid"));
	}
}
