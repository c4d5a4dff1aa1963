/*
 * Drives ActMain's invite buttons and the renter tab's hotline under Robolectric, with the
 * replacement server started before each test. The invite tests check that each button starts a
 * chooser wrapping an ACTION_SEND whose text ends with the member's share link, then fetch that
 * link from the server. The logged-out case expects ActLogin to start instead. The hotline case
 * accepts the dialog and checks the ACTION_CALL intent.
 */
package cyralin.base2;

import static frg.findcars.MembershipJobsTest.dialog;
import static frg.findcars.MembershipJobsTest.member;
import static frg.findcars.MembershipJobsTest.message;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import constants.UrlsAndConstant;
import registerlogin.ActLogin;
import server.Members;
import util.LoginInfo;

/** Share/invite from the tabs and the hotline, from ActMain. */
@RunWith(RobolectricTestRunner.class)
public class MembershipShareTest {

	@Before
	public void setUp() {
		// Runs before every test, so each one finds the server up.
		Jobs.server();
	}

	/** The mine and owner tabs hand the member's invite link to the share chooser; the link opens the invite page. */
	@Test
	public void inviteFromTabs() throws Exception {
		// The id that member returns is looked up in the server's records for the invite code,
		// which then fills both arguments of getShareUrl.
		String code = Members.get(member("13900002601", 0, 0)).get("inv_code");
		String url = UrlsAndConstant.getShareUrl(code, code);
		ActMain main = Robolectric.buildActivity(ActMain.class).setup().get();
		for (int button : new int[] { R.id.frg_mine_invite, R.id.frg_owner_invite }) {
			main.findViewById(button).performClick();
			// getNextStartedActivity consumes the intent it returns, so the second button's
			// chooser is read fresh rather than the first one's.
			Intent chooser = shadowOf(main).getNextStartedActivity();
			assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
			Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
			assertEquals(Intent.ACTION_SEND, send.getAction());
			// The leading newline means the link must stand on its own last line of the shared
			// text.
			assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("\n" + url));
		}
		// The page must carry the code as an input value, so the shared link leads to a page that
		// knows the inviter.
		assertTrue(Jobs.page(url).contains("value=\"" + code + "\""));
	}

	/** Logged out, both invites lead to login. */
	@Test
	public void inviteNeedsLogin() {
		LoginInfo.getInstance().setIsLogin(false);
		ActMain main = Robolectric.buildActivity(ActMain.class).setup().get();
		main.findViewById(R.id.frg_mine_invite).performClick();
		// Jobs.next fails unless ActLogin is the activity started next, and consumes that intent,
		// so the following check sees only the owner tab's start.
		Jobs.next(main, ActLogin.class);
		main.findViewById(R.id.frg_owner_invite).performClick();
		Jobs.next(main, ActLogin.class);
	}

	/** The renter tab's hotline dialog, then the call intent with the number. */
	@Test
	public void hotline() {
		ActMain main = Robolectric.buildActivity(ActMain.class).setup().get();
		main.findViewById(R.id.frg_renter_btnrentnow).performClick();
		AlertDialog d = dialog(null);
		assertEquals("拔打客服热线号码：400-5550100", message(d));
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the work the button posted, so the call intent is recorded before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		Intent call = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		// The dialog shows the number with dashes, but the tel URI carries the digits only.
		assertEquals("tel:4005550100", call.getDataString());
	}
}
