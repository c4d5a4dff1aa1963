/*
 * Each test starts the server and clears the login flag, then builds ActMain. Two tests seed the
 * LOGIN_PREFRENCE preferences with a phone and a password so the start logs in on its own: once
 * with the registered password, which must log the member in, and once with a wrong one, which
 * must only raise a toast. The third test checks that the radio bar and the ViewPager follow each
 * other.
 */
package cyralin.base2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import server.Members;
import util.LoginInfo;
import util.StaticCommonInfo;

/** The start and the tabs, through ActMain against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {

	@Before
	public void setUp() {
		Jobs.server();
		// LoginInfo is a singleton, so the flag is reset here and every test starts logged out
		// unless it logs in itself.
		LoginInfo.getInstance().setIsLogin(false);
	}

	/** Start: the lists reach StaticCommonInfo and the password saved at login logs the member in. */
	@Test
	public void startLoadsListsAndLogsInWithSavedPassword() {
		Members.add("13900000101", "pw0101");
		Context app = org.robolectric.RuntimeEnvironment.getApplication();
		// commit writes synchronously, so the values are in place before the activity reads them
		// at setup; the file name and keys must match the ones the app reads.
		app.getSharedPreferences("LOGIN_PREFRENCE", Context.MODE_PRIVATE).edit()
				.putString("PHONE_NUMBER", "13900000101").putString("USER_PWD", "pw0101").commit();
		final ActMain act = Robolectric.buildActivity(ActMain.class).setup().get();
		// All four conditions are awaited together, so none of the assertions below races the
		// login reply, the list lookups or the tab's refresh.
		Jobs.waitFor("auto login", new Callable<Boolean>() {
			public Boolean call() {
				return LoginInfo.getInstance().getIsLogin() && StaticCommonInfo.getInstance().getSeatCountValue("1") != null
						&& StaticCommonInfo.getInstance().getMileageValue("1") != null
						&& ((TextView) act.findViewById(R.id.frg_mine_number)).getText().length() > 0;
			}
		});
		assertEquals("13900000101", ((TextView) act.findViewById(R.id.frg_mine_number)).getText().toString());
		// Only the start of the name is checked, because the shown name begins with the phone
		// number.
		assertTrue(((TextView) act.findViewById(R.id.frg_mine_name)).getText().toString().startsWith("13900000101"));
		// The pager's adapter must offer four pages.
		assertEquals(4, ((ViewPager) act.findViewById(R.id.frg_main_viewpager)).getAdapter().getCount());
	}

	/** Start rule: a saved password that no longer holds is told, and nobody is logged in. */
	@Test
	public void startWithOutdatedPasswordIsTold() {
		Members.add("13900000102", "pw0102");
		org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("LOGIN_PREFRENCE", Context.MODE_PRIVATE).edit()
				.putString("PHONE_NUMBER", "13900000102").putString("USER_PWD", "pw0199").commit();
		Robolectric.buildActivity(ActMain.class).setup();
		Jobs.waitFor("the refusal", new Callable<Boolean>() {
			public Boolean call() {
				// The exact toast text is compared, so any change to the message breaks this test.
				return "密码错误，自动登录失败".equals(ShadowToast.getTextOfLatestToast());
			}
		});
		assertFalse(LoginInfo.getInstance().getIsLogin());
	}

	/** Tabs: a tap on the bar turns the pager, a swipe of the pager moves the bar. */
	@Test
	public void tabBarAndPagerFollowEachOther() {
		ActMain act = Robolectric.buildActivity(ActMain.class).setup().get();
		ViewPager pager = (ViewPager) act.findViewById(R.id.frg_main_viewpager);
		RadioButton mine = (RadioButton) act.findViewById(R.id.frg_main_mine);
		RadioButton renter = (RadioButton) act.findViewById(R.id.frg_main_explore);
		// The pressed colour resource is the way the test tells which tab is marked selected.
		int press = act.getResources().getColor(R.color.rbtn_press);
		mine.performClick();
		assertEquals(ActMain.TAB_MINE, pager.getCurrentItem());
		assertEquals(press, mine.getCurrentTextColor());
		// The page is set on the pager directly, not through the bar, so the bar has to follow the
		// pager's page change.
		pager.setCurrentItem(ActMain.TAB_EXPLORE);
		assertEquals(press, renter.getCurrentTextColor());
		assertTrue(press != mine.getCurrentTextColor());
	}
}
