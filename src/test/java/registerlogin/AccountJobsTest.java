package registerlogin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import cyralin.base2.ActMain;
import cyralin.base2.Jobs;
import cyralin.base2.R;
import selvimex.ActWebPage;
import server.BackendServer;
import server.Members;
import util.LoginInfo;

/** The account jobs, from the Mine tab or the screens the app opens, against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

	@Before
	public void loggedOut() {
		Jobs.server();
		LoginInfo.getInstance().setIsLogin(false);
	}

	/** Log in from the Mine tab; the phone and password are saved and the tab shows the member. */
	@Test
	public void login() {
		Members.add("13800000301", "secret301");
		ActivityController<ActMain> main = Robolectric.buildActivity(ActMain.class).setup();
		click(main.get(), R.id.frg_mine_loginnow);
		final ActLogin login = Jobs.next(main.get(), ActLogin.class);
		logIn(login, "13800000301", "secret301");
		assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
		SharedPreferences prefs = login.getSharedPreferences("LOGIN_PREFRENCE", Activity.MODE_PRIVATE);
		assertEquals("13800000301", prefs.getString("PHONE_NUMBER", ""));
		assertEquals("secret301", prefs.getString("USER_PWD", ""));
		main.pause().resume();
		String shown = Jobs.texts(main.get().findViewById(R.id.frg_mine_logined));
		assertTrue(shown, shown.contains("13800000301（普通会员）") && shown.contains("租客未认证（点击认证）"));
		assertEquals(View.GONE, main.get().findViewById(R.id.frg_mine_notlogin).getVisibility());
	}

	/** Login rules: empty fields are refused; a wrong password and an unknown member are told and log nobody in. */
	@Test
	public void loginRefusals() {
		Members.add("13800000302", "secret302");
		ActLogin login = Robolectric.buildActivity(ActLogin.class).setup().get();
		type(login, R.id.login_input_number, "13800000302");
		type(login, R.id.login_input_pwd, "");
		click(login, R.id.login_button);
		assertEquals("用户名或密码为空，请重新输入", ShadowToast.getTextOfLatestToast());
		type(login, R.id.login_input_pwd, "secret303");
		click(login, R.id.login_button);
		toast("密码错误，登录失败");
		type(login, R.id.login_input_number, "13800000399");
		type(login, R.id.login_input_pwd, "secret302");
		click(login, R.id.login_button);
		toast("用户不存在，登录失败");
		assertFalse(LoginInfo.getInstance().getIsLogin());
		assertFalse(login.isFinishing());
	}

	/** Login rule: a refusal that comes after the login screen is closed logs nobody in. */
	@Test
	public void loginRefusedAfterClosing() {
		Members.add("13800000303", "secret303");
		ActivityController<ActLogin> login = Robolectric.buildActivity(ActLogin.class).setup();
		type(login.get(), R.id.login_input_number, "13800000303");
		type(login.get(), R.id.login_input_pwd, "secret399");
		synchronized (Members.class) { // the server answers after the screen is gone
			click(login.get(), R.id.login_button);
			login.pause().stop().destroy();
		}
		Jobs.waitFor("the answer", () -> ShadowLog.getLogsForTag(ActLogin.class.getName()).size() > 0);
		assertFalse(LoginInfo.getInstance().getIsLogin());
	}

	/** Register from the Mine tab without an account name; a wrong code is told, the right one makes the member and logs them in. */
	@Test
	public void register() throws Exception {
		ActivityController<ActMain> main = Robolectric.buildActivity(ActMain.class).setup();
		click(main.get(), R.id.frg_mine_register);
		final ActRegister reg = Jobs.next(main.get(), ActRegister.class);
		click(reg, R.id.register_our_service);
		assertEquals("服务协议", page(Jobs.next(reg, ActWebPage.class)));
		ActRegisterConfirm confirm = askCode(reg, "13800000401", "secret401");
		String code = Members.smsCode("13800000401");
		type(confirm, R.id.register_authcode, code.equals("000000") ? "999999" : "000000");
		click(confirm, R.id.register_submit_authcode);
		toast("验证码错误，无法注册");
		type(confirm, R.id.register_authcode, code);
		click(confirm, R.id.register_submit_authcode);
		Jobs.waitFor("the login after registering", () -> LoginInfo.getInstance().getIsLogin());
		assertEquals("13800000401", LoginInfo.getInstance().getPhone());
		assertEquals("已登录成功", ShadowToast.getTextOfLatestToast());
		Intent back = shadowOf(confirm).getNextStartedActivity();
		assertEquals(ActMain.class.getName(), back.getComponent().getClassName());
		// the main screen already open comes back, so that one ActMain routes the tabs
		assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK, confirm.getPackageManager().getActivityInfo(back.getComponent(), 0).launchMode);
	}

	/** Registration rule: a phone that is a member already is refused. */
	@Test
	public void registerRules() {
		Members.add("13800000402", "secret402");
		ActRegister reg = Robolectric.buildActivity(ActRegister.class).setup().get();
		fillRegister(reg, "13800000402", "secret402");
		click(reg, R.id.register_send_code);
		toast("该号码已注册，请输入新号码，注册失败！");
		assertFalse(reg.isFinishing());
	}

	/** Registration rules: a failed code check or code request is told and the code can be sent again; a new code registers. */
	@Test
	public void registerCodeFailures() {
		ActRegisterConfirm confirm = askCode(Robolectric.buildActivity(ActRegister.class).setup().get(), "13800000403", "secret403");
		type(confirm, R.id.register_authcode, Members.smsCode("13800000403"));
		BackendServer.faults.put("/app.php/Member/doVerifySms", "oops");
		click(confirm, R.id.register_submit_authcode);
		toast("服务器故障，注册失败");
		BackendServer.faults.put("/app.php/Member/doRegister", "oops");
		click(confirm, R.id.register_reobtain_btn);
		toast("网络连接出错，注册失败，错误代码为 500");
		click(confirm, R.id.register_reobtain_btn);
		toast("系统正在为你生成验证码，请稍等...");
		type(confirm, R.id.register_authcode, Members.smsCode("13800000403"));
		click(confirm, R.id.register_submit_authcode);
		Jobs.waitFor("the login after registering", () -> LoginInfo.getInstance().getIsLogin());
	}

	/** Forgotten password: from the login screen, an SMS code and a new password; the old password is refused after, the new one logs in. */
	@Test
	public void forgotPassword() {
		Members.add("13800000501", "secret501");
		ActLogin login = Robolectric.buildActivity(ActLogin.class).setup().get();
		click(login, R.id.login_forget_pwd);
		final ActForgetPwd forget = Jobs.next(login, ActForgetPwd.class);
		type(forget, R.id.login_forget_number, "13800000501");
		click(forget, R.id.login_forget_send_num);
		Jobs.waitFor("the code form", () -> forget.findViewById(R.id.login_forget_bottom).getVisibility() == View.VISIBLE);
		type(forget, R.id.login_forget_authcode, "1");
		type(forget, R.id.login_forget_password1, "new501");
		type(forget, R.id.login_forget_password2, "new501");
		click(forget, R.id.login_forget_submit);
		toast("验证码错误，请输入正确验证码");
		assertTrue(forget.findViewById(R.id.login_forget_submit).isEnabled());
		type(forget, R.id.login_forget_authcode, Members.smsCode("13800000501"));
		click(forget, R.id.login_forget_submit);
		Jobs.waitFor("the reset", forget::isFinishing);
		assertEquals("密码修改已成功，请重新登录", ShadowToast.getTextOfLatestToast());
		type(login, R.id.login_input_number, "13800000501");
		type(login, R.id.login_input_pwd, "secret501");
		click(login, R.id.login_button);
		toast("密码错误，登录失败");
		logIn(login, "13800000501", "new501");
	}

	/** Forgotten-password rule: an unknown phone gets no code form (the server's bare PHONE_ERROR is only logged); the number can be corrected. */
	@Test
	public void forgotPasswordUnknownPhone() {
		Members.add("13800000502", "secret502");
		final ActForgetPwd forget = Robolectric.buildActivity(ActForgetPwd.class).setup().get();
		type(forget, R.id.login_forget_number, "13800000599");
		click(forget, R.id.login_forget_send_num);
		Jobs.waitFor("the answer", () -> !ShadowDialog.getLatestDialog().isShowing());
		assertEquals(View.GONE, forget.findViewById(R.id.login_forget_bottom).getVisibility());
		assertEquals(View.VISIBLE, forget.findViewById(R.id.login_forget_send_num).getVisibility());
		assertTrue(forget.findViewById(R.id.login_forget_number).isEnabled());
		type(forget, R.id.login_forget_number, "13800000502");
		click(forget, R.id.login_forget_send_num);
		Jobs.waitFor("the code form", () -> forget.findViewById(R.id.login_forget_bottom).getVisibility() == View.VISIBLE);
		assertFalse(forget.findViewById(R.id.login_forget_number).isEnabled());
	}

	/** Password change: from the Mine tab; a wrong old password is told; the right one changes it and opens the login screen, which takes the new one. */
	@Test
	public void changePassword() throws Exception {
		Jobs.login("13800000601", "secret601");
		ActivityController<ActMain> main = Robolectric.buildActivity(ActMain.class).setup();
		click(main.get(), R.id.frg_mine_alterpwd);
		final ActAlterPwd alter = Jobs.next(main.get(), ActAlterPwd.class);
		type(alter, R.id.alter_password1, "secret699");
		type(alter, R.id.alter_password2, "new60123");
		type(alter, R.id.alter_password3, "new60123");
		click(alter, R.id.alter_pwd_submit);
		toast("旧密码不对，请重新输入");
		assertTrue(LoginInfo.getInstance().getIsLogin());
		type(alter, R.id.alter_password1, "secret601");
		click(alter, R.id.alter_pwd_submit);
		Jobs.waitFor("the change", alter::isFinishing);
		assertFalse(LoginInfo.getInstance().getIsLogin());
		logIn(Jobs.next(alter, ActLogin.class), "13800000601", "new60123");
	}

	/** Logging out from the Mine tab clears the login and drops the saved password. */
	@Test
	public void logout() throws Exception {
		Jobs.login("13800000701", "secret701");
		SharedPreferences prefs = RuntimeEnvironment.getApplication()
				.getSharedPreferences("LOGIN_PREFRENCE", Activity.MODE_PRIVATE);
		prefs.edit().putString("PHONE_NUMBER", "13800000701").putString("USER_PWD", "secret701").apply();
		ActMain main = Robolectric.buildActivity(ActMain.class).setup().get();
		assertEquals(View.VISIBLE, main.findViewById(R.id.frg_mine_logined).getVisibility());
		click(main, R.id.frg_mine_exitlogin);
		assertFalse(LoginInfo.getInstance().getIsLogin());
		assertEquals(View.VISIBLE, main.findViewById(R.id.frg_mine_notlogin).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.frg_mine_logined).getVisibility());
		assertEquals("", prefs.getString("USER_PWD", null));
		assertEquals("13800000701", prefs.getString("PHONE_NUMBER", null));
	}

	/** A help page (renter tab) and the about-us page (Mine tab) open with their titles, and the server serves them. */
	@Test
	public void webPages() throws Exception {
		ActMain main = Robolectric.buildActivity(ActMain.class).setup().get();
		int[] buttons = { R.id.frg_renter_flow, R.id.frg_mine_aboutus };
		String[] titles = { "租车流程", "关于我们" };
		for (int i = 0; i < buttons.length; i++) {
			click(main, buttons[i]);
			assertEquals(titles[i], page(Jobs.next(main, ActWebPage.class)));
		}
	}

	/** The title the page shows; checks that the server answers its address with a page of that title. */
	private static String page(ActWebPage page) throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		String title = ((TextView) page.findViewById(R.id.web_page_title)).getText().toString();
		String html = Jobs.page(shadowOf((android.webkit.WebView) page.findViewById(R.id.web_page_content)).getLastLoadedUrl());
		assertTrue(html, html.contains("<title>" + title + "</title>"));
		return title;
	}

	private static ActRegisterConfirm askCode(ActRegister reg, String phone, String password) {
		fillRegister(reg, phone, password);
		click(reg, R.id.register_send_code);
		Jobs.waitFor("the code screen", () -> shadowOf(reg).peekNextStartedActivity() != null);
		return Jobs.next(reg, ActRegisterConfirm.class);
	}

	private static void fillRegister(ActRegister reg, String phone, String password) {
		type(reg, R.id.register_number_edit, phone);
		type(reg, R.id.register_number_set_pwd, password);
		((CheckBox) reg.findViewById(R.id.register_check_agree)).setChecked(true);
	}

	private static void logIn(final ActLogin login, String phone, String password) {
		type(login, R.id.login_input_number, phone);
		type(login, R.id.login_input_pwd, password);
		click(login, R.id.login_button);
		Jobs.waitFor("the login", login::isFinishing);
		assertEquals(phone, LoginInfo.getInstance().getPhone());
		assertTrue(LoginInfo.getInstance().getIsLogin());
	}

	private static void toast(final String text) {
		Jobs.waitFor("the toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	private static void type(Activity act, int id, String text) {
		((TextView) act.findViewById(id)).setText(text);
	}

	private static void click(Activity act, int id) {
		act.findViewById(id).performClick();
	}
}
