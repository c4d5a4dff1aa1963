/*
 * Exercises ActGetDeposit in both of its modes, card binding and withdrawal. login puts the
 * balance on the server record and then mirrors that record into LoginInfo. click fills the form
 * and taps the button without waiting, for the checks the screen makes itself. submit also waits
 * for the server's toast and requires the screen to close on success. The balance assertions read
 * the server record after each withdrawal.
 */
package order.owner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import cyralin.base2.Jobs;
import cyralin.base2.R;
import server.Members;
import util.LoginInfo;

/** Bind a bank card, then withdraw (ActGetDeposit, as ActWallet opens it). */
@RunWith(RobolectricTestRunner.class)
public class MoneyDepositTest {

	/**
	 * refusedOnTheScreen uses a number differing from this card only in its last digit to get the
	 * wrong-number toast.
	 */
	static final String CARD = "6222021000000000009";

	/** Without a card it asks for one first; then a withdrawal the balance doesn't cover is refused by the server, one it covers lowers the balance. */
	@Test
	public void bindCardThenWithdraw() throws Exception {
		// The balance is 500.00, so 600 is over it and 200 leaves 300.00.
		String id = login("13900090401", "500.00");
		ActGetDeposit bind = Robolectric.buildActivity(ActGetDeposit.class).setup().get();
		assertEquals("绑定银行卡", text(bind, R.id.get_deposit_title));
		// With no card yet, the withdrawal part is hidden and the title asks for a card.
		assertEquals(View.GONE, bind.findViewById(R.id.linear_get_deposit).getVisibility());
		submit(bind, R.id.deposit_bank_name, "招商银行", R.id.deposit_bank_account, CARD, R.id.deposit_submit_addbank);
		assertEquals(CARD, Members.get(id).get("bank_account"));
		assertEquals("招商银行", LoginInfo.getInstance().getBank());

		// A new instance is built because a successful bind finishes the first one. This one opens
		// in withdrawal mode and shows the bound card.
		ActGetDeposit draw = Robolectric.buildActivity(ActGetDeposit.class).setup().get();
		assertEquals("申请提现", text(draw, R.id.get_deposit_title));
		assertEquals(CARD, text(draw, R.id.deposit_user_bankaccount));
		submit(draw, R.id.deposit_amount, "600", 0, null, R.id.deposit_submit_getdeposit);
		// The server refuses this, and the server balance stays at 500.00.
		assertEquals("提现请求提交失败，请稍后重试", ShadowToast.getTextOfLatestToast());
		assertEquals("500.00", Members.get(id).get("enable_deposid"));

		submit(draw, R.id.deposit_amount, "200", 0, null, R.id.deposit_submit_getdeposit);
		// 500 − 200 = 300, checked on both the local copy and the server record.
		assertEquals(300.0, Double.parseDouble(LoginInfo.getInstance().getEnable_deposid()), 0);
		assertEquals("300.00", Members.get(id).get("enable_deposid"));
	}

	/** What the screen refuses before asking the server: a balance under 100, an amount under 100, a wrong bank name or card number. */
	@Test
	public void refusedOnTheScreen() throws Exception {
		// 99.00 is under the 100 minimum.
		String id = login("13900090402", "99.00");
		ActGetDeposit bind = Robolectric.buildActivity(ActGetDeposit.class).setup().get();
		click(bind, R.id.deposit_bank_name, "招商", R.id.deposit_bank_account, CARD, R.id.deposit_submit_addbank);
		assertEquals("请先填写完整的信息再提交", ShadowToast.getTextOfLatestToast());
		click(bind, R.id.deposit_bank_name, "招商银行", R.id.deposit_bank_account, "6222021000000000008", R.id.deposit_submit_addbank);
		assertEquals("卡号错误，请重新输入", ShadowToast.getTextOfLatestToast());
		// Neither refusal reached the server, so the member's card is still empty.
		assertEquals("", Members.get(id).get("bank_account"));

		// The card is set only locally, which is enough to open the screen in withdrawal mode.
		LoginInfo.getInstance().setBank_account(CARD);
		ActGetDeposit draw = Robolectric.buildActivity(ActGetDeposit.class).setup().get();
		click(draw, R.id.deposit_amount, "100", 0, null, R.id.deposit_submit_getdeposit);
		assertEquals("您的可用余额不足 100 元，无法申请提现", ShadowToast.getTextOfLatestToast());
		// Raising the local balance to 500.00 moves the refusal on to the amount check, since 99
		// is under 100.
		LoginInfo.getInstance().setEnable_deposid("500.00");
		click(draw, R.id.deposit_amount, "99", 0, null, R.id.deposit_submit_getdeposit);
		assertEquals("提现金额至少为 100 元，否则无法申请", ShadowToast.getTextOfLatestToast());
		assertFalse(draw.isFinishing());
	}

	/**
	 * The balance is set on the server first, then the whole record is copied so that screen and
	 * server start equal. Returns the member id.
	 */
	static String login(String phone, String enable) throws Exception {
		String id = Jobs.login(phone, "pw");
		Members.get(id).put("enable_deposid", enable);
		LoginInfo.getInstance().setDataToUserInfoEntity(new JSONObject(Members.get(id)));
		return id;
	}

	/** Fills one or two fields and taps the button; the answer is told in a toast. */
	static void click(ActGetDeposit a, int f1, String v1, int f2, String v2, int button) {
		((EditText) a.findViewById(f1)).setText(v1);
		// Passing 0 and null skips the second field, because the amount form has one field.
		if (v2 != null)
			((EditText) a.findViewById(f2)).setText(v2);
		// The toast is reset before the tap so that the latest toast afterwards belongs to this
		// click.
		ShadowToast.reset();
		a.findViewById(button).performClick();
	}

	/** As click, then waits for the server's answer. */
	static void submit(ActGetDeposit a, int f1, String v1, int f2, String v2, int button) {
		click(a, f1, v1, f2, v2, button);
		// Any toast ends the wait, whether it reports success or failure.
		Jobs.waitFor("the server's answer", new Callable<Boolean>() {
			public Boolean call() {
				return ShadowToast.getTextOfLatestToast() != null;
			}
		});
		// A toast containing the success word must come with the screen closing.
		if (ShadowToast.getTextOfLatestToast().contains("成功"))
			assertTrue(a.isFinishing());
	}

	static String text(ActGetDeposit a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}
}
