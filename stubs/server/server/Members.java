// Part of the replacement backend server, a stand-in for the app's backend: the members and their money.
package server;

import static server.BackendServer.q;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class Members {

	/** The fields util/LoginInfo.setDataToUserInfoEntity reads; "password" holds the hash the app sends back as epw. */
	private static final String[] FIELDS = { "id", "phone", "password", "name", "email", "real_name", "head_pic",
			"enable_deposid", "unenable_deposid", "haved_cash", "rent_status", "inv_code", "create_time", "update_time",
			"login_time", "login_ip", "login_location", "idcard_pic", "idcard_bpic", "licence_pic", "rent_notify_id", "birth",
			"license_reg_time", "bank_account", "bank", "idcard", "asrent_grade", "ashire_grade", "asrent_com_num",
			"ashire_com_num", "is_auto", "membership", "login", "point", "award_amount", "coin" };
	/** The violation deposit (违章押金) a renter must hold; a recharge fills it first, as the app's payment screen counts. */
	private static final double DEPOSIT = 2000;
	private static final long SMS_VALID_MS = 10 * 60 * 1000;

	private static final Map<String, Map<String, String>> members = new LinkedHashMap<String, Map<String, String>>();
	/** member id -> id of the member whose invite code it registered with */
	private static final Map<String, String> inviters = new HashMap<String, String>();
	private static final Map<String, List<Map<String, String>>> coupons = new HashMap<String, List<Map<String, String>>>();
	/** the movements of each member's account, oldest first */
	private static final Map<String, List<Map<String, String>>> moves = new HashMap<String, List<Map<String, String>>>();
	private static final Map<String, String> checkIns = new HashMap<String, String>();
	/** phone -> registration waiting for its SMS code */
	private static final Map<String, Map<String, String>> pending = new HashMap<String, Map<String, String>>();
	private static final Map<String, String> smsCodes = new HashMap<String, String>();
	private static final Map<String, Long> smsTimes = new HashMap<String, Long>();
	private static final Set<String> recharges = new HashSet<String>();
	private static final Random random = new Random();
	private static int lastId = 10000, lastCoupon;

	public static synchronized Map<String, String> get(String id) {
		return members.get(id);
	}

	public static synchronized Map<String, String> check(String id, String epw) {
		Map<String, String> m = members.get(id);
		return m != null && m.get("password").equals(epw) ? m : null;
	}

	public static synchronized boolean pay(String id, double amount, String note) {
		Map<String, String> m = members.get(id);
		if (m == null || amount < 0 || num(m, "enable_deposid") < amount)
			return false;
		m.put("enable_deposid", money(num(m, "enable_deposid") - amount));
		move(id, -amount, "2", "1", note);
		return true;
	}

	public static synchronized void credit(String id, double amount, String note) {
		Map<String, String> m = members.get(id);
		m.put("enable_deposid", money(num(m, "enable_deposid") + amount));
		move(id, amount, "1", "1", note);
	}

	public static synchronized double useCoupon(String memberId, String couponId) {
		for (Map<String, String> c : list(coupons, memberId))
			if (c.get("cid").equals(couponId) && usable(c)) {
				c.put("used", "1");
				return Double.parseDouble(c.get("value"));
			}
		return 0;
	}

	/** Test hook: a member as a finished registration makes it; returns its id. */
	public static synchronized String add(String phone, String password) {
		return create(phone, phone, md5(password));
	}

	/** Test hook: the last SMS code made for the phone (SMS is an outside service: nothing is sent). */
	public static synchronized String smsCode(String phone) {
		return smsCodes.get(phone);
	}

	static void register() {
		on("Member/doLoginByLogin", r -> {
			Map<String, String> m = find(r.get("login"));
			if (m == null)
				m = find(r.get("phone"));
			if (m == null)
				return q("MEMBER_NOT_EXIST");
			if (!m.get("password").equals(md5(r.get("password"))))
				return q("PASSWORD_ERROR");
			m.put("login_time", String.valueOf(now()));
			return new JSONObject(m).toString();
		});
		on("Member/doRegister", r -> {
			// ActRegisterConfirm asks again for a code with only phone and password
			String phone = r.get("phone");
			Map<String, String> before = pending.get(phone);
			String login = r.params.containsKey("login") || before == null ? r.get("login") : before.get("login");
			String password = r.get("password");
			if (phone.isEmpty() || password.isEmpty())
				return q("T_FAIL");
			if (find(phone) != null || find(login) != null)
				return q("MEMBER_EXISTS");
			Map<String, String> reg = new HashMap<String, String>();
			reg.put("login", login);
			reg.put("password", md5(password));
			reg.put("corpId", r.params.containsKey("corpId") || before == null ? r.get("corpId") : before.get("corpId"));
			pending.put(phone, reg);
			sendSms(phone);
			return q("T_OK");
		});
		on("Member/doVerifySms", r -> {
			String phone = r.get("phone");
			Map<String, String> reg = pending.get(phone);
			if (reg == null || !r.get("verify_code").equals(smsCodes.get(phone)))
				return q("VERTIFICATION_CODE_ERROR");
			if (System.currentTimeMillis() - smsTimes.get(phone) > SMS_VALID_MS)
				return q("VERTIFICATION_CODE_TIMEOUT_ERROR");
			if (find(phone) != null || find(reg.get("login")) != null)
				return q("MEMBER_EXISTS");
			pending.remove(phone);
			Map<String, String> inviter = find(reg.get("corpId"), "inv_code");
			String id = create(phone, reg.get("login"), reg.get("password"));
			if (inviter != null)
				inviters.put(id, inviter.get("id"));
			return q("T_OK");
		});
		on("Member/doSendSMSForgetPassword", r -> { // ActForgetPwd compares these codes without quotes; the code goes only by SMS
			if (r.get("phone").isEmpty())
				return "PHONE_EMPTY";
			Map<String, String> m = find(r.get("phone"));
			if (m == null)
				return "PHONE_ERROR";
			JSONObject o = new JSONObject();
			o.put("epw", m.get("password"));
			sendSms(m.get("phone"));
			return o.toString();
		});
		on("Member/doForgetPasswordByLogin", r -> {
			Map<String, String> m = find(r.get("login"));
			if (m == null || !m.get("password").equals(r.get("epw")))
				return q("PHONE_PW_ERROR");
			if (!r.get("verify_code").equals(smsCodes.get(m.get("phone"))))
				return q("VERTIFICATION_CODE_ERROR");
			return setPassword(m, r.get("password"));
		});
		on("Member/doModifyPassword", r -> {
			Map<String, String> m = find(r.get("phone"));
			if (m == null || !m.get("password").equals(md5(r.get("opw"))))
				return q("PHONE_PW_ERROR");
			return setPassword(m, r.get("pw"));
		});
		on("Member/doGetMember", r -> {
			Map<String, String> m = check(r.get("memberId"), r.get("epw"));
			return m == null ? q("AUTHENICATION_ERROR") : new JSONObject(m).toString();
		});
		on("Member/doBindBank", r -> {
			Map<String, String> m = check(r.get("id"), r.get("epw"));
			if (m == null)
				return q("AUTHENICATION_ERROR");
			if (r.get("bank").isEmpty() || r.get("bank_account").isEmpty())
				return q("T_FAIL");
			m.put("bank", r.get("bank"));
			m.put("bank_account", r.get("bank_account"));
			return q("T_OK");
		});
		on("Member/doWithDraw", r -> {
			Map<String, String> m = check(r.get("id"), r.get("epw"));
			if (m == null)
				return q("AUTHENICATION_ERROR");
			double amount = amount(r.get("amount"));
			if (amount <= 0 || m.get("bank_account").isEmpty())
				return q("T_FAIL");
			if (num(m, "enable_deposid") < amount)
				return q("AMOUNT_NOT_ENOUGH");
			m.put("enable_deposid", money(num(m, "enable_deposid") - amount));
			move(m.get("id"), -amount, "3", "0", "提现到" + m.get("bank") + " " + m.get("bank_account"));
			return q("T_OK");
		});
		on("Member/doGetMemberAccountDetail", r -> moves(r, null));
		on("Member/doGetWithDrawDetail", r -> moves(r, "3"));
		on("Member/doGetAvailableCoupon", r -> {
			if (check(r.get("id"), r.get("epw")) == null)
				return q("AUTHENICATION_ERROR");
			JSONArray a = new JSONArray();
			for (Map<String, String> c : list(coupons, r.get("id")))
				if (usable(c))
					a.put(new JSONObject().put("cid", c.get("cid")).put("title", c.get("title")));
			return a.length() == 0 ? q("NORESULT") : a.toString();
		});
		on("Member/doGetAllCoupon", r -> {
			if (check(r.get("id"), r.get("epw")) == null)
				return q("AUTHENICATION_ERROR");
			JSONArray a = new JSONArray();
			for (Map<String, String> c : list(coupons, r.get("id")))
				a.put(new JSONObject().put("title", c.get("title")).put("description", c.get("description"))
						.put("exp_date", c.get("exp_date")));
			return a.length() == 0 ? q("NORESULT") : a.toString();
		});
		on("Member/doCheckIn", r -> { // ActTravel reads a bare "0" (checked in today already) or a bare number
			Map<String, String> m = check(r.get("id"), r.get("epw"));
			if (m == null) // ActTravel parses any other reply as the reward: "0" is the only refusal it reads
				return "0";
			String today = LocalDate.now().toString();
			if (today.equals(checkIns.get(m.get("id"))))
				return "0";
			checkIns.put(m.get("id"), today);
			int award = BackendServer.data().getInt("checkin_award");
			String field = m.get("membership").equals("2") ? "coin" : "point";
			m.put(field, String.valueOf(Integer.parseInt(m.get(field)) + award));
			return String.valueOf(award);
		});
		on("Member/doGetCoinAndPoint", r -> {
			Map<String, String> m = check(r.get("id"), r.get("epw"));
			return m == null ? q("AUTHENICATION_ERROR")
					: new JSONObject().put("coin", m.get("coin")).put("point", m.get("point")).toString();
		});
		on("Member/doGetRelatedMembers", r -> { // the members registered with this member's invite code
			Map<String, String> m = find(r.get("login"));
			if (m == null || !m.get("password").equals(r.get("epw")))
				return q("AUTHENICATION_ERROR");
			JSONArray a = new JSONArray();
			for (Map<String, String> f : members.values())
				if (m.get("id").equals(inviters.get(f.get("id"))))
					a.put(new JSONObject().put("login", f.get("login")).put("inv_code", f.get("inv_code"))
							.put("password", f.get("password")));
			return a.length() == 0 ? q("NORESULT") : a.toString();
		});
		on("Order/doBuyPackage", r -> {
			Map<String, String> m = check(r.get("member_id"), r.get("epw"));
			if (m == null)
				return q("AUTHENICATION_ERROR");
			JSONArray packages = BackendServer.data().getJSONArray("packages");
			for (int i = 0; i < packages.length(); i++) {
				JSONObject p = packages.getJSONObject(i);
				if (p.getString("id").equals(r.get("product"))) {
					if (!pay(m.get("id"), p.getDouble("price"), "购买" + p.getString("title")))
						return q("AMOUNT_NOT_ENOUGH");
					if (!p.getString("membership").isEmpty())
						m.put("membership", p.getString("membership"));
					return q("T_OK");
				}
			}
			return q("T_FAIL");
		});
		on("Pay/doRechargeReturn", r -> {
			Map<String, String> m = check(r.get("memberId"), r.get("epw"));
			if (m == null)
				return q("AUTHENICATION_ERROR");
			double amount = amount(r.get("amount"));
			if (amount <= 0 || r.get("order_sn").isEmpty() || !recharges.add(r.get("order_sn")))
				return q("T_FAIL");
			double toDeposit = Math.min(amount, Math.max(0, DEPOSIT - num(m, "unenable_deposid")));
			m.put("unenable_deposid", money(num(m, "unenable_deposid") + toDeposit));
			m.put("enable_deposid", money(num(m, "enable_deposid") + amount - toDeposit));
			move(m.get("id"), amount, "1", "1", "充值（" + r.get("pay_way") + "）" + r.get("order_sn"));
			return q("T_OK");
		});
		on("File/doMemberFileUpload", r -> { // the renter's identity pictures, Base64 text in a form field
			Map<String, String> m = members.get(r.get("id"));
			String field = r.get("type").equals("ID_FRONT") ? "idcard_pic" : r.get("type").equals("ID_BACK") ? "idcard_bpic"
					: r.get("type").equals("LICENCE") ? "licence_pic" : null;
			byte[] img = Base64.getMimeDecoder().decode(r.get("img"));
			if (m == null || field == null || img.length == 0)
				return q("T_FAIL");
			String format = r.get("format").isEmpty() ? "jpg" : r.get("format").toLowerCase(Locale.US);
			m.put(field, BackendServer.storeFile("member" + m.get("id") + "_" + field + "." + format, img));
			if (m.get("rent_status").equals("0") && !m.get("idcard_pic").isEmpty() && !m.get("idcard_bpic").isEmpty()
					&& !m.get("licence_pic").isEmpty())
				m.put("rent_status", "2"); // submitted, waiting for the check; "1" is a verified renter
			return q(m.get(field));
		});
	}

	private static void on(String path, BackendServer.Api api) {
		BackendServer.route("/app.php/" + path, r -> {
			synchronized (Members.class) {
				return api.handle(r);
			}
		});
	}

	private static String create(String phone, String login, String password) {
		String id = String.valueOf(++lastId);
		String now = String.valueOf(now());
		Map<String, String> m = new LinkedHashMap<String, String>();
		for (String f : FIELDS)
			m.put(f, "");
		for (String f : new String[] { "enable_deposid", "unenable_deposid", "haved_cash", "award_amount" })
			m.put(f, money(0));
		for (String f : new String[] { "rent_status", "point", "coin", "asrent_grade", "ashire_grade", "asrent_com_num",
				"ashire_com_num", "is_auto" })
			m.put(f, "0");
		m.put("id", id);
		m.put("phone", phone);
		m.put("login", login.isEmpty() ? phone : login);
		m.put("password", password);
		m.put("membership", "1");
		m.put("create_time", now);
		m.put("update_time", now);
		String code;
		do
			code = String.format(Locale.US, "%06d", random.nextInt(1000000));
		while (find(code, "inv_code") != null);
		m.put("inv_code", code);
		members.put(id, m);
		try { // the coupons handed to new members
			JSONArray gifts = BackendServer.data().getJSONArray("coupons");
			for (int i = 0; i < gifts.length(); i++) {
				JSONObject g = gifts.getJSONObject(i);
				Map<String, String> c = new HashMap<String, String>();
				c.put("cid", String.valueOf(++lastCoupon));
				c.put("title", g.getString("title"));
				c.put("description", g.getString("description"));
				c.put("value", g.getString("value"));
				c.put("exp_date", String.valueOf(now() + g.getLong("days") * 86400));
				c.put("used", "0");
				list(coupons, id).add(c);
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return id;
	}

	/** The member whose phone or account name this is (or whose value of the given fields). */
	private static Map<String, String> find(String value, String... fields) {
		if (fields.length == 0)
			fields = new String[] { "phone", "login" };
		for (Map<String, String> m : members.values())
			for (String f : fields)
				if (!value.isEmpty() && m.get(f).equals(value))
					return m;
		return null;
	}

	private static String setPassword(Map<String, String> m, String password) {
		if (password.isEmpty())
			return q("T_FAIL");
		m.put("password", md5(password));
		m.put("update_time", String.valueOf(now()));
		return q("T_OK");
	}

	private static String sendSms(String phone) {
		String code = String.format(Locale.US, "%06d", random.nextInt(1000000));
		smsCodes.put(phone, code);
		smsTimes.put(phone, System.currentTimeMillis());
		System.out.println("BackendServer: SMS code for " + phone + ": " + code);
		return code;
	}

	private static Object moves(BackendServer.Req r, String type) throws Exception {
		if (check(r.get("id"), r.get("epw")) == null)
			return q("AUTHENICATION_ERROR");
		JSONArray a = new JSONArray();
		List<Map<String, String>> all = new ArrayList<Map<String, String>>(list(moves, r.get("id")));
		Collections.reverse(all);
		for (Map<String, String> mv : all)
			if (type == null || type.equals(mv.get("type")))
				a.put(new JSONObject(mv));
		return a.length() == 0 ? q("NORESULT") : a.toString();
	}

	private static void move(String id, double amount, String type, String status, String note) {
		Map<String, String> mv = new LinkedHashMap<String, String>();
		mv.put("amount", money(amount));
		mv.put("create_time", String.valueOf(now()));
		mv.put("type", type); // 1 money in, 2 payment, 3 withdrawal
		mv.put("status", status); // 0 not settled yet
		mv.put("note", note);
		list(moves, id).add(mv);
	}

	private static boolean usable(Map<String, String> coupon) {
		return coupon.get("used").equals("0") && Long.parseLong(coupon.get("exp_date")) > now();
	}

	private static List<Map<String, String>> list(Map<String, List<Map<String, String>>> lists, String id) {
		List<Map<String, String>> l = lists.get(id);
		if (l == null)
			lists.put(id, l = new ArrayList<Map<String, String>>());
		return l;
	}

	private static double amount(String s) {
		try {
			return Double.parseDouble(s);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private static double num(Map<String, String> m, String field) {
		return Double.parseDouble(m.get(field));
	}

	private static String money(double v) {
		return String.format(Locale.US, "%.2f", v);
	}

	private static long now() {
		return System.currentTimeMillis() / 1000;
	}

	private static String md5(String s) {
		try {
			return String.format("%032x",
					new BigInteger(1, MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
