package beltevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import cyralin.base2.Jobs;
import cyralin.base2.R;
import cyralin.base2.wxapi.WXPayEntryActivity;
import order.OrderParcel;
import other.MoneyJobsTest;
import server.Members;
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

	/** Each channel button charges through its own channel; an amount that is not a positive integer asks for none. */
	@Test
	public void channelsAndAmounts() throws Exception {
		Jobs.login("13900090201", "pw");
		ActBelteVia pay = payScreen("100");
		int[] buttons = { R.id.alipay_confirm_alipay, R.id.alipay_confirm_weixin, R.id.alipay_confirm_yinlian,
				R.id.alipay_confirm_baidu, R.id.alipay_confirm_jingdong };
		String[] channels = { "alipay", "wx", "upmp", "bfb", "jdpay_wap" };
		for (int i = 0; i < buttons.length; i++)
			assertEquals(channels[i], MoneyJobsTest.pay(pay, buttons[i]).getString("channel"));

		for (String bad : new String[] { "", "0" }) {
			((EditText) pay.findViewById(R.id.alipay_recharge)).setText(bad);
			ShadowToast.reset();
			pay.findViewById(R.id.alipay_confirm_alipay).performClick();
			Jobs.waitFor("idle", () -> true);
			assertEquals("请输入合法的金额", ShadowToast.getTextOfLatestToast());
			assertNull(Shadows.shadowOf(pay).getNextStartedActivity());
		}
	}

	/** A paid recharge handed back to ActRentalPage (request 24): the server records it and LoginInfo follows the server. */
	@Test
	public void rechargeResultReachesServer() throws Exception {
		final String id = Jobs.login("13900090202", "pw");
		IntentHelper.addObjectForKey("intent_car_info_json", new JSONObject().put("brand", "大众").put("price_day", "150"));
		IntentHelper.addObjectForKey("intent_car_rentable_time_arrlist", new ArrayList<String>());
		ActRentalPage rental = Robolectric.buildActivity(ActRentalPage.class).setup().get();

		WXPayEntryActivity.sPaid = true;
		ActBelteVia pay = payScreen("2500");
		MoneyJobsTest.pay(pay, R.id.alipay_confirm_weixin);
		Fragment holder = rental.getSupportFragmentManager().findFragmentById(R.id.frg_main_container);
		holder.onActivityResult(24, Shadows.shadowOf(pay).getResultCode(), Shadows.shadowOf(pay).getResultIntent());
		Jobs.waitFor("the member from the server", new Callable<Boolean>() {
			public Boolean call() {
				return "500.00".equals(LoginInfo.getInstance().getEnable_deposid());
			}
		});
		assertEquals("2000.00", LoginInfo.getInstance().getUnenable_deposid());
		assertEquals("500.00", Members.get(id).get("enable_deposid"));
		assertEquals(Activity.RESULT_OK, Shadows.shadowOf(pay).getResultCode());
	}
}
