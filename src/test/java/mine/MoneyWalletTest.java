/*
 * Tests the wallet screen (ActWallet): balances and award are read from LoginInfo when it opens,
 * while coins and points are fetched from the server afterwards. walletFromTravel writes coin and
 * point to the server record only after LoginInfo was filled, so the shown values can only have
 * come from the server. turnedWhileLoading holds the Members lock so the server's reply waits
 * until the screen has been recreated.
 */
package mine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;
import java.util.concurrent.Callable;

import cyralin.base2.ActMain;
import cyralin.base2.Jobs;
import cyralin.base2.R;
import frg.findcars.ActTravel;
import order.owner.ActGetDeposit;
import server.Members;
import util.LoginInfo;

/** The wallet, from ActTravel. */
@RunWith(RobolectricTestRunner.class)
public class MoneyWalletTest {

	/** Balances from LoginInfo, coins and points from the server; withdraw opens ActGetDeposit. */
	@Test
	public void walletFromTravel() throws Exception {
		String id = Jobs.login("13900090301", "pw");
		Map<String, String> m = Members.get(id);
		m.put("enable_deposid", "350.50");
		m.put("unenable_deposid", "2000.00");
		m.put("award_amount", "12.00");
		LoginInfo.getInstance().setDataToUserInfoEntity(new JSONObject(m));
		// Set after the copy into LoginInfo, so these reach the screen only through the server.
		m.put("coin", "25");
		m.put("point", "40");

		ActMain main = Robolectric.buildActivity(ActMain.class).setup().get();
		main.findViewById(R.id.frg_findcars_money).performClick();
		ActTravel travel = Jobs.next(main, ActTravel.class);
		travel.findViewById(R.id.act_travel_mywallet).performClick();
		final ActWallet wallet = Jobs.next(travel, ActWallet.class);
		Jobs.waitFor("coins and points", new Callable<Boolean>() {
			public Boolean call() {
				return text(wallet, R.id.act_wallet_coins).equals("我的金币：25 个");
			}
		});
		assertEquals("我的积分：40 分", text(wallet, R.id.act_wallet_point));
		// The total adds available, deposit and award: 350.50 + 2000.00 + 12.00 = 2362.50.
		assertEquals("总金额 : 2362.50元", text(wallet, R.id.act_wallet_total));
		assertEquals("可用金额 : 350.50元", text(wallet, R.id.act_wallet_enable));
		assertEquals("违章押金 : 2000.00元", text(wallet, R.id.act_wallet_unenable));
		assertEquals("我的奖金：12.00 元", text(wallet, R.id.act_wallet_award));

		wallet.findViewById(R.id.act_wallet_apply).performClick();
		Jobs.next(wallet, ActGetDeposit.class);
	}

	/** Turning the screen while loading moves the loading dialog to the new screen, which then shows the coins. */
	@Test
	public void turnedWhileLoading() throws Exception {
		Jobs.login("13900090302", "pw");
		final ActivityController<ActWallet> c;
		synchronized (Members.class) { // holds the server's answer
			c = Robolectric.buildActivity(ActWallet.class).setup();
			// The recreated screen takes over the loading dialog while the reply is still held.
			Jobs.rotate(c);
		}
		Jobs.waitFor("coins", new Callable<Boolean>() {
			public Boolean call() {
				return text(c.get(), R.id.act_wallet_coins).equals("我的金币：0 个");
			}
		});
		// Once the coins show, the latest dialog, the loading dialog, is closed.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	static String text(ActWallet a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}
}
