/*
 * Tests the friends screen (ActFriends), which lists a member's invitees in three RecyclerViews,
 * one per invitation level. Invitation chains are built through the server's own HTTP paths:
 * register() loads the share page for an invite code, reads its corpId field, registers, verifies
 * with the SMS code Members holds, logs in and returns the new member's own invite code, which
 * then seeds the next level. item() waits until a level shows exactly one row with the given text,
 * so a tap on one level is checked by what the next level then shows. Member setup and dialog
 * helpers come from MembershipJobsTest.
 */
package mine;

import static frg.findcars.MembershipJobsTest.dialog;
import static frg.findcars.MembershipJobsTest.member;
import static frg.findcars.MembershipJobsTest.message;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import constants.UrlsAndConstant;
import cyralin.base2.Jobs;
import cyralin.base2.R;
import frg.findcars.ActTravel;
import server.Members;

/** Friends: the members invited through the share link, three levels deep. */
@RunWith(RobolectricTestRunner.class)
public class MembershipFriendsTest {

	@Before
	public void setUp() {
		Jobs.server();
	}

	/** From the hub, the invitees of the invitees, and the invite of a third-level friend handed to the share chooser. */
	@Test
	public void friendsThreeLevels() throws Exception {
		// A chain of three: the logged-in member invites b, b invites c, c invites d; each
		// register() uses the previous member's invite code.
		String b = register(Members.get(member("13900002501", 0, 0)).get("inv_code"), "13900002502", "b2502");
		String c = register(b, "13900002503", "c2503");
		String d = register(c, "13900002504", "d2504");
		ActTravel travel = Robolectric.buildActivity(ActTravel.class).setup().get();
		travel.findViewById(R.id.act_travel_myfriends).performClick();
		ActFriends friends = Jobs.next(travel, ActFriends.class);
		assertTrue(item(friends, R.id.act_frineds_layer1, "名字 b2502\n邀请码 " + b + "\n").performLongClick()); // taken: no tap on release
		ClipboardManager clip = (ClipboardManager) friends.getSystemService(Context.CLIPBOARD_SERVICE);
		// The long click on the first level put b's invite code on the clipboard.
		assertEquals(b, clip.getText().toString());
		AlertDialog copied = dialog(null);
		// Tapping c on the second level makes the third level show c's invitee d.
		item(friends, R.id.act_frineds_layer2, "名字 c2503\n邀请码 " + c + "\n").performClick();
		assertTrue(item(friends, R.id.act_frineds_layer3, "名字 d2504\n邀请码 " + d + "\n").performLongClick());

		assertEquals(d, clip.getText().toString());
		// Waits for a dialog other than the one from the first copy.
		AlertDialog invite = dialog(copied);
		assertEquals("您已复制了好友：d2504 的邀请码：" + d + "，立即邀请？", message(invite));
		invite.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The button click is posted, so the looper is run before the started chooser is read.
		shadowOf(Looper.getMainLooper()).idle();
		Intent chooser = shadowOf(friends).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		// The shared text ends with the share link built from d's code.
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith(UrlsAndConstant.getShareUrl(d, d)));
		assertTrue(((RecyclerView) friends.findViewById(R.id.act_frineds_layer2)).getChildAt(0).performLongClick());
	}

	/** The friends stay when the screen turns; the last of many, tapped after scrolling down, shows its friends. */
	@Test
	public void manyFriendsTurnedAndScrolled() throws Exception {
		String code = Members.get(member("13900002506", 0, 0)).get("inv_code"), last = null;
		// i runs 10 to 24: 15 friends, phones 13900002510 to 13900002524, all invited by the root.
		for (int i = 10; i < 25; i++)
			last = register(code, "139000025" + i, "f25" + i);
		// g is invited by the last of the 15, so only tapping that one shows g.
		String g = register(last, "13900002530", "g2530");
		ActivityController<ActFriends> c = Robolectric.buildActivity(ActFriends.class).setup();
		RecyclerView first = (RecyclerView) c.get().findViewById(R.id.act_frineds_layer1);
		// Waits for all 15 in the adapter before recreating, so the turn happens with the list
		// already loaded.
		Jobs.waitFor("the friends", () -> first.getAdapter() != null && first.getAdapter().getItemCount() == 15);
		c.recreate();
		RecyclerView rv = (RecyclerView) c.get().findViewById(R.id.act_frineds_layer1);
		Jobs.waitFor("the friends again", () -> rv.getChildCount() > 0);
		rv.scrollToPosition(14);
		Jobs.waitFor("the last friend", () -> rv.findViewHolderForAdapterPosition(14) != null);
		// Fewer than 15 child views proves rows are recycled and the last one had to be scrolled
		// into view.
		assertTrue(rv.getChildCount() < 15);
		rv.findViewHolderForAdapterPosition(14).itemView.performClick();
		item(c.get(), R.id.act_frineds_layer2, "名字 g2530\n邀请码 " + g + "\n");
	}

	/** A member who invited nobody is told so. */
	@Test
	public void noFriends() throws Exception {
		member("13900002505", 0, 0);
		final ActFriends friends = Robolectric.buildActivity(ActFriends.class).setup().get();
		// A member without invitees gets the first level's alert text instead of rows.
		Jobs.waitFor("the empty first level", () -> friends.findViewById(R.id.act_frineds_layer1_alerttext).isShown());
	}

	/** Registers a new member through the invite page that the share link with this code opens; returns its invite code. */
	static String register(String code, String phone, String login) throws Exception {
		// The share page for the code carries a corpId field, which the registration form sends
		// back.
		Matcher m = Pattern.compile("name=\"corpId\" value=\"([^\"]*)\"").matcher(Jobs.page(UrlsAndConstant.getShareUrl(code, code)));
		assertTrue(m.find());
		assertEquals("\"T_OK\"", post("Member/doRegister", "phone", phone, "login", login, "password", "pw", "corpId", m.group(1)));
		// Members.smsCode supplies the code the server holds for this phone.
		assertEquals("\"T_OK\"", post("Member/doVerifySms", "phone", phone, "verify_code", Members.smsCode(phone)));
		// The login reply is a JSON object; its inv_code is the code the next level registers
		// with.
		return new JSONObject(post("Member/doLoginByLogin", "login", login, "password", "pw")).getString("inv_code");
	}

	private static String post(String path, String... form) throws Exception {
		return Jobs.post("https://www.rental-app.example/app.php/" + path, form);
	}

	/** Waits for the list to show just this one item; returns its view. */
	private static View item(ActFriends friends, int list, String texts) {
		final RecyclerView rv = (RecyclerView) friends.findViewById(list);
		// Exactly one row, whose collected text must equal the whole string, not just contain it.
		Jobs.waitFor("the friend " + texts, () -> rv.getChildCount() == 1 && Jobs.texts(rv).equals(texts));
		return rv.getChildAt(0);
	}
}
