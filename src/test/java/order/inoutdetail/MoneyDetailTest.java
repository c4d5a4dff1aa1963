/*
 * Drives the two money-detail screens against the server's member records. Members are set up and
 * credited through Members, money is withdrawn through ActGetDeposit or a direct post, and each
 * list is read back through rows, which waits for the expected row count and joins the row texts
 * for matching. Each test logs in its own phone number, so balances are not shared between tests.
 */
package order.inoutdetail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.concurrent.Callable;

import cyralin.base2.ActMain;
import cyralin.base2.Jobs;
import cyralin.base2.R;
import frg.findcars.ActTravel;
import order.owner.ActGetDeposit;
import server.Members;
import util.LoginInfo;

/** The account detail (from ActTravel) and the withdrawal detail (from FrgMine). */
@RunWith(RobolectricTestRunner.class)
public class MoneyDetailTest {

	/** Money in and a withdrawal: the account detail shows both with the totals, the withdrawal detail only the withdrawal. */
	@Test
	public void movementsAndWithdrawals() throws Exception {
		final String id = Jobs.login("13900090501", "pw");
		// The bank name and card go on the server record because the withdrawal row shows them as
		// its description.
		Members.get(id).put("bank", "招商银行");
		Members.get(id).put("bank_account", "6222021000000000009");
		// Worked balance: 800 credited, then 300 withdrawn below, leaves 500.00 both available and
		// in total.
		Members.credit(id, 800, "充值");
		// LoginInfo is refilled from the server record so that ActGetDeposit opens with the card
		// and the 800 balance.
		LoginInfo.getInstance().setDataToUserInfoEntity(new JSONObject(Members.get(id)));
		ActGetDeposit draw = Robolectric.buildActivity(ActGetDeposit.class).setup().get();
		((EditText) draw.findViewById(R.id.deposit_amount)).setText("300");
		draw.findViewById(R.id.deposit_submit_getdeposit).performClick();
		// The click only sends the request. Waiting for the server's available balance (800 − 300
		// = 500.00) makes the withdrawal recorded before the detail screens load.
		Jobs.waitFor("the withdrawal", new Callable<Boolean>() {
			public Boolean call() {
				return "500.00".equals(Members.get(id).get("enable_deposid"));
			}
		});

		ActMain main = Robolectric.buildActivity(ActMain.class).setup().get();
		main.findViewById(R.id.frg_findcars_money).performClick();
		ActTravel travel = Jobs.next(main, ActTravel.class);
		travel.findViewById(R.id.act_travel_account).performClick();
		ActInOutDetail all = Jobs.next(travel, ActInOutDetail.class);
		// Two rows, newest first: the unsettled withdrawal of -300.00 to the card, then the
		// settled 800.00 recharge.
		String rows = rows(all, 2);
		assertTrue(rows, rows.startsWith("-300.00 元\n"));
		assertTrue(rows, rows.contains("系统未结算\n提现到招商银行 6222021000000000009\n800.00 元\n"));
		assertTrue(rows, rows.endsWith("系统已结算\n充值\n"));
		assertEquals("总金额：500.00元", ((TextView) all.findViewById(R.id.inout_detail_allbalance)).getText().toString());
		assertEquals("可用金额：500.00元", ((TextView) all.findViewById(R.id.inout_detail_enablebalance)).getText().toString());

		// The Mine tab's withdrawal detail lists only the withdrawal, so one row is expected.
		main.findViewById(R.id.frg_mine_accounts).performClick();
		rows = rows(Jobs.next(main, ActInOutDetailMine.class), 1);
		assertTrue(rows, rows.startsWith("-300.00 元\n") && rows.endsWith("系统未结算\n提现到招商银行 6222021000000000009\n"));
	}

	/** A member without movements is told so. */
	@Test
	public void noMovementsTold() throws Exception {
		// This member has no credits. The toast is reset so that only this screen's answer can end
		// the wait.
		Jobs.login("13900090502", "pw");
		ShadowToast.reset();
		Robolectric.buildActivity(ActInOutDetail.class).setup();
		Jobs.waitFor("the answer", new Callable<Boolean>() {
			public Boolean call() {
				return "没有相关记录".equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}

	/** Turning the screen while loading moves the loading dialog to the new screen; after loading the rows stay. */
	@Test
	public void keptWhenTurned() throws Exception {
		String id = Jobs.login("13900090503", "pw");
		Members.get(id).put("bank_account", "6222021000000000009");
		Members.credit(id, 800, "充值");
		// The direct post withdraws 300 without the screen, so both lists have data.
		Jobs.post("https://www.rentcar.example/app.php/Member/doWithDraw", "id", id, "epw", Members.get(id).get("password"), "amount", "300");
		for (Class<? extends Activity> screen : Arrays.asList(ActInOutDetail.class, ActInOutDetailMine.class)) {
			int n = screen == ActInOutDetail.class ? 2 : 1;
			ActivityController<? extends Activity> c;
			synchronized (Members.class) { // holds the server's answer
				c = Robolectric.buildActivity(screen).setup();
				Jobs.rotate(c);
			}
			// The answer arrives on the rotated screen once the lock is released, and the loading
			// dialog must then be closed.
			rows(c.get(), n);
			assertFalse(ShadowDialog.getLatestDialog().isShowing());
			c.recreate();
			assertTrue(rows(c.get(), n).startsWith("-300.00 元\n"));
		}
	}

	/** A request that fails is told on both screens. */
	@Test
	public void failureTold() throws Exception {
		Jobs.login("13900090504", "pw");
		for (final Class<? extends Activity> screen : Arrays.asList(ActInOutDetail.class, ActInOutDetailMine.class)) {
			// The toast is reset for each screen so that the first screen's failure toast cannot
			// end the second wait.
			ShadowToast.reset();
			// This drops only the endpoint the current screen calls. Try-with-resources restores
			// it before the next screen.
			try (AutoCloseable off = Jobs.dropCalls(screen == ActInOutDetail.class ? "/app.php/Member/doGetMemberAccountDetail"
					: "/app.php/Member/doGetWithDrawDetail")) {
				Robolectric.buildActivity(screen).setup();
				Jobs.waitFor("the failure told", new Callable<Boolean>() {
					public Boolean call() {
						return "网络连接超时，无法加载相关数据，请稍后重试".equals(ShadowToast.getTextOfLatestToast());
					}
				});
			}
		}
	}

	/** Waits for n rows and gives their texts. */
	static String rows(Activity a, final int n) {
		final ListView list = (ListView) a.findViewById(R.id.inout_detail_list);
		Jobs.waitFor(n + " rows", new Callable<Boolean>() {
			public Boolean call() {
				// The count must be exact, so a list holding more than n rows never ends the wait.
				return list.getAdapter().getCount() == n;
			}
		});
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < n; i++)
			sb.append(Jobs.texts(list.getAdapter().getView(i, null, list)));
		return sb.toString();
	}
}
