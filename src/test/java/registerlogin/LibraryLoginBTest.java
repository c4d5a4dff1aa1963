/*
 * Drives ActLogin_b under Robolectric: each test adds a member, marks LoginInfo logged out, types
 * a number and password, clicks login and hands Jobs.waitFor a condition before checking
 * LoginInfo. One test goes from a wrong password to the right one, and the other destroys the
 * screen while holding the Members class lock.
 */
package registerlogin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import cyralin.base2.Jobs;
import cyralin.base2.R;
import server.Members;
import util.LoginInfo;

/** The second login screen refuses a wrong password and logs a member in like ActLogin. */
@RunWith(RobolectricTestRunner.class)
public class LibraryLoginBTest {

	@Test
	public void wrongPasswordIsToldRightOneLogsIn() {
		Jobs.server();
		// LoginInfo is reached through getInstance, so the flag is cleared first and the
		// assertFalse checks reflect only this test's clicks.
		LoginInfo.getInstance().setIsLogin(false);
		Members.add("13900004301", "pw4301");
		// setup() takes the activity through create, start and resume, so its views exist and take
		// clicks; act is final so the Callable below can read it.
		final ActLogin_b act = Robolectric.buildActivity(ActLogin_b.class).setup().get();
		((EditText) act.findViewById(R.id.login_input_number)).setText("13900004301");
		((EditText) act.findViewById(R.id.login_input_pwd)).setText("wrong");
		act.findViewById(R.id.login_button).performClick();
		Jobs.waitFor("the refusal", new Callable<Boolean>() {
			public Boolean call() {
				// The constant comes first, so a null text before any toast appears gives false
				// instead of a NullPointerException.
				return "密码错误，登录失败".equals(ShadowToast.getTextOfLatestToast());
			}
		});
		assertFalse(LoginInfo.getInstance().getIsLogin());

		((EditText) act.findViewById(R.id.login_input_pwd)).setText("pw4301");
		act.findViewById(R.id.login_button).performClick();
		Jobs.waitFor("the login", new Callable<Boolean>() {
			public Boolean call() {
				// isFinishing turns true once the activity has called finish, which the asserts
				// below then tie to a completed login.
				return act.isFinishing();
			}
		});
		assertTrue(LoginInfo.getInstance().getIsLogin());
		assertEquals("13900004301", LoginInfo.getInstance().getPhone());
		assertEquals(Activity.RESULT_OK, Shadows.shadowOf(act).getResultCode());
	}

	@Test
	public void refusalAfterClosingLogsNobodyIn() {
		Jobs.server();
		LoginInfo.getInstance().setIsLogin(false);
		Members.add("13900004302", "pw4302");
		// The controller is kept, not just the activity, so the test can drive pause, stop and
		// destroy itself.
		ActivityController<ActLogin_b> act = Robolectric.buildActivity(ActLogin_b.class).setup();
		((EditText) act.get().findViewById(R.id.login_input_number)).setText("13900004302");
		((EditText) act.get().findViewById(R.id.login_input_pwd)).setText("wrong");
		synchronized (Members.class) { // the server answers after the screen is gone
			act.get().findViewById(R.id.login_button).performClick();
			act.pause().stop().destroy();
		}
		Jobs.waitFor("the answer", new Callable<Boolean>() {
			public Boolean call() {
				// The condition is that anything at all has been logged with the activity's full
				// class name as the tag.
				return ShadowLog.getLogsForTag(ActLogin_b.class.getName()).size() > 0;
			}
		});
		assertFalse(LoginInfo.getInstance().getIsLogin());
	}
}
