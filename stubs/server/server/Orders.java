// Part of the replacement backend server, a stand-in for the app's backend: the rental orders, their
// payment, their steps from pick-up to comment, and the renter's photos.
package server;

import static server.BackendServer.q;

import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * flag (order/OrderStatusMap): 1 placed, waiting for payment; 2 paid, waiting for the owner;
 * 4 accepted; 5 car out, with collect = CAR_COLLECTED, MEMBER_RETURNED, OWNER_RETURNED; 8 refused
 * (refunded); 9 not accepted within 30 minutes (refunded); 10 settled, not yet commented; 7 ended.
 * pay_status: "0" unpaid, "1" paid, "2" refunded.
 */
class Orders {

	private static final Map<String, JSONObject> orders = new LinkedHashMap<String, JSONObject>();
	private static final Map<String, List<String>> photos = new HashMap<String, List<String>>();
	private static final double INSURE_PER_DAY = 30, DEPOSIT = 2000;
	private static final Map<String, List<String>> RENTER_TABS = tabs("1", "2,4", "5", "7,10", "6,8,9");
	private static final Map<String, List<String>> OWNER_TABS = tabs("2", "4", "5", "7,10", "6,8,9");
	private static int lastId, lastFile;

	static void register() {
		Cars.on("/app.php/Order/doPlaceOrder", Orders::place);
		Cars.on("/app.php/Order/doGetMemberOrderList", r -> list(r, "memberId", "member_id", RENTER_TABS));
		Cars.on("/app.php/Order/doGetOwnerOrderList", r -> list(r, "ownerId", "owner_id", OWNER_TABS));
		Cars.on("/app.php/Order/doOwnerAcceptOrder", r -> step(r, "owner_id", "2", null, "4", "CAR_NOT_COLLECTED"));
		Cars.on("/app.php/Order/doOwnerRejectOrder", r -> step(r, "owner_id", "2", null, "8", null));
		Cars.on("/app.php/Order/doCollectCar", r -> step(r, "member_id", "4", null, "5", "CAR_COLLECTED"));
		Cars.on("/app.php/Order/doMemberReturnCar", r -> step(r, "member_id", "5", "CAR_COLLECTED", "5", "MEMBER_RETURNED"));
		Cars.on("/app.php/Order/doOwnerReturnCar", r -> step(r, "owner_id", "5", "MEMBER_RETURNED", "10", "OWNER_RETURNED"));
		Cars.on("/app.php/Order/doGetCollectCarStatus", Orders::collectStatus);
		Cars.on("/app.php/Order/doMemberComment", Orders::comment);
		Cars.on("/app.php/Pay/doPayRental", Orders::pay);
		Cars.on("/app.php/File/doCollectCarPhoto", r -> addPhoto(r, "car"));
		Cars.on("/app.php/File/doInsurancePhoto", r -> addPhoto(r, "insure"));
		Cars.on("/app.php/File/doGetCollectCarPhoto", r -> photoList(r, "car"));
		Cars.on("/app.php/File/doGetInsurancePhoto", r -> photoList(r, "insure"));
	}

	/** Rent by the hour at a day's price / 8, at most a day's price a day; one day free a week. */
	private static Object place(BackendServer.Req r) throws Exception {
		String memberId = r.get("memberId");
		if (Members.check(memberId, r.get("epw")) == null)
			return q("T_FAIL");
		JSONObject car = Cars.cars.get(r.get("car_id"));
		if (car == null || !car.getString("authstatus").equals("1"))
			return q("NORESULT");
		long start, stop;
		try {
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			start = format.parse(r.get("start_time")).getTime() / 1000;
			stop = format.parse(r.get("stop_time")).getTime() / 1000;
		} catch (java.text.ParseException e) {
			return q("T_FAIL");
		}
		if (stop <= start)
			return q("T_FAIL");
		if (overlaps(car.getString("car_id"), start, stop))
			return q("DATETIME_DISABLE_ERROR");
		long hours = (stop - start + 3599) / 3600, days = hours / 24;
		double price = car.getDouble("price_day");
		double rent = days * price + Math.min(hours % 24 * price / 8, price), discount = days / 7 * price;
		String id = "" + ++lastId;
		JSONObject order = new JSONObject().put("id", id)
				.put("order_sn", new SimpleDateFormat("yyyyMMddHHmmss").format(new java.util.Date()) + id)
				.put("car_id", car.getString("car_id")).put("member_id", memberId).put("owner_id", car.getString("member_id"))
				.put("flag", "1").put("pay_status", "0").put("create_time", "" + System.currentTimeMillis() / 1000)
				.put("start_time", "" + start).put("stop_time", "" + stop).put("unit_price", money(rent - discount))
				.put("discount", money(discount)).put("discountDesc", discount > 0 ? "周租优惠" : "")
				.put("insure", money(INSURE_PER_DAY * ((hours + 23) / 24))).put("oil_pay", "1").put("rent_mark_status", "0");
		orders.put(id, order);
		return order.toString();
	}

	/** From the balance (memberId, epw, [cid]). */
	private static Object pay(BackendServer.Req r) throws Exception {
		String memberId = r.get("memberId");
		Map<String, String> member = Members.check(memberId, r.get("epw"));
		JSONObject order = bySn(r.get("order_sn"));
		if (member == null || order == null || !order.getString("member_id").equals(memberId)
				|| !order.getString("flag").equals("1"))
			return q("T_FAIL");
		if (overlaps(order.getString("car_id"), order.getLong("start_time"), order.getLong("stop_time")))
			return q("DATETIME_DISABLE_ERROR");
		double total = order.getDouble("unit_price") + order.getDouble("insure");
		if (number(member.get("unenable_deposid")) < DEPOSIT)
			return q("FROZEN_AMOUNT_NOT_ENOUGH");
		if (number(member.get("enable_deposid")) < total)
			return q("AMOUNT_NOT_ENOUGH");
		double due = Math.max(0, total - (r.get("cid").isEmpty() ? 0 : Members.useCoupon(memberId, r.get("cid"))));
		if (!Members.pay(memberId, due, "支付租金及保险费，订单号" + order.getString("order_sn")))
			return q("AMOUNT_NOT_ENOUGH");
		paid(order, due);
		return q("T_OK");
	}

	private static void paid(JSONObject order, double amount) throws Exception {
		order.put("flag", "2").put("pay_status", "1").put("paid", money(amount))
				.put("pay_time", "" + System.currentTimeMillis() / 1000);
	}

	/**
	 * One step of an order: the member named by who (the renter member_id or the car's owner_id)
	 * moves it from flag (and collect state) to its next flag and collect state.
	 */
	private static Object step(BackendServer.Req r, String who, String flag, String collect, String next,
			String nextCollect) throws Exception {
		String memberId = r.get("member_id");
		JSONObject order = r.params.containsKey("oid") ? orders.get(r.get("oid")) : bySn(r.get("order_sn"));
		if (Members.check(memberId, r.get("epw")) == null || order == null || !order.getString(who).equals(memberId)
				|| !order.getString("flag").equals(flag) || collect != null && !collect.equals(order.optString("collect")))
			return q("T_FAIL");
		order.put("flag", next);
		if (nextCollect != null)
			order.put("collect", nextCollect);
		if (next.equals("8"))
			refund(order, "车主拒绝订单，退回租金及保险费");
		if (next.equals("10")) {
			Members.credit(order.getString("owner_id"), order.getDouble("unit_price"),
					"租金收入，订单号" + order.getString("order_sn"));
			if (order.getString("rent_mark_status").equals("1"))
				order.put("flag", "7");
		}
		return q("T_OK");
	}

	private static Object collectStatus(BackendServer.Req r) throws Exception {
		String memberId = r.get("member_id");
		JSONObject order = orders.get(r.get("oid"));
		if (Members.check(memberId, r.get("epw")) == null || order == null
				|| !order.getString("member_id").equals(memberId) && !order.getString("owner_id").equals(memberId))
			return q("AUTHENICATION_ERROR");
		switch (order.getString("flag")) {
		case "4":
		case "5":
			return q(order.getString("collect"));
		case "7":
		case "10":
			return q("OWNER_RETURNED");
		default:
			return q("UNKNOWN_STATUS");
		}
	}

	/** The renter rates once the car is back: after returning it, or once settled (flag 10 ends as 7). */
	private static Object comment(BackendServer.Req r) throws Exception {
		String memberId = r.get("member_id");
		JSONObject order = bySn(r.get("order_sn"));
		if (Members.check(memberId, r.get("epw")) == null || order == null || !order.getString("member_id").equals(memberId)
				|| !order.getString("rent_mark_status").equals("0") || !r.get("rent_mark").matches("\\d+")
				|| !r.get("car_mark").matches("\\d+"))
			return q("T_FAIL");
		String flag = order.getString("flag");
		if (!flag.equals("10") && !(flag.equals("5") && order.getString("collect").equals("MEMBER_RETURNED")))
			return q("T_FAIL");
		order.put("rent_mark_status", "1").put("rent_com", r.get("rent_com")).put("rent_mark", r.get("rent_mark"))
				.put("car_mark", r.get("car_mark")).put("composite_mark", r.get("composite_mark"));
		if (flag.equals("10"))
			order.put("flag", "7");
		return q("T_OK");
	}

	private static Object list(BackendServer.Req r, String param, String field, Map<String, List<String>> tabs)
			throws Exception {
		String memberId = r.get(param);
		if (Members.check(memberId, r.get("epw")) == null)
			return q("AUTHENICATION_ERROR");
		List<String> flags = tabs.get(r.get("status"));
		JSONArray out = new JSONArray();
		List<JSONObject> all = new ArrayList<JSONObject>(orders.values());
		for (int i = all.size() - 1; i >= 0; i--) {
			JSONObject order = all.get(i);
			if (order.getString(field).equals(memberId) && flags != null && flags.contains(order.getString("flag")))
				out.put(forList(order));
		}
		return out.length() == 0 ? q("NORESULT") : out.toString();
	}

	/** The order with its car's brand and cover and both members' phones. */
	private static JSONObject forList(JSONObject order) throws Exception {
		JSONObject car = Cars.cars.get(order.getString("car_id"));
		JSONObject cover = car.optJSONObject("cover");
		return new JSONObject(order.toString()).put("brand", car.getString("brand"))
				.put("cover", new JSONObject().put("list_pic", cover == null ? "" : cover.getString("list_pic")))
				.put("owner_phone", phone(order.getString("owner_id"))).put("member_phone", phone(order.getString("member_id")));
	}

	private static Object addPhoto(BackendServer.Req r, String kind) throws Exception {
		JSONObject order = bySn(r.get("order_sn"));
		byte[] img = Cars.image(r.get("img"));
		if (order == null || !order.getString("member_id").equals(r.get("id")) || img == null)
			return null;
		String path = BackendServer.storeFile("order" + order.getString("id") + "_" + kind + "_" + ++lastFile + ".jpg", img);
		photos.computeIfAbsent(order.getString("id") + kind, k -> new ArrayList<String>()).add(path);
		return q(path);
	}

	private static Object photoList(BackendServer.Req r, String kind) throws Exception {
		JSONObject order = bySn(r.get("order_sn"));
		if (order == null || !order.getString("member_id").equals(r.get("id"))
				&& !order.getString("owner_id").equals(r.get("id")) || !photos.containsKey(order.getString("id") + kind))
			return q("NORESULT");
		JSONArray out = new JSONArray();
		for (String path : photos.get(order.getString("id") + kind))
			out.put(new JSONObject().put("pic", path));
		return out.toString();
	}

	/** Paid orders the owner leaves unanswered for 30 minutes are cancelled and refunded. */
	static void expire() throws Exception {
		long now = System.currentTimeMillis() / 1000;
		for (JSONObject order : orders.values())
			if (order.getString("flag").equals("2") && order.getLong("pay_time") + 1800 < now) {
				order.put("flag", "9");
				refund(order, "车主超时未接受订单，退回租金及保险费");
			}
	}

	/** The days of a car's paid, accepted or running orders. */
	static Set<LocalDate> bookedDays(String carId) {
		Set<LocalDate> days = new TreeSet<LocalDate>();
		for (JSONObject order : orders.values())
			if (order.optString("car_id").equals(carId) && Arrays.asList("2", "4", "5").contains(order.optString("flag")))
				days.addAll(days(order.optLong("start_time"), order.optLong("stop_time")));
		return days;
	}

	private static boolean overlaps(String carId, long start, long stop) {
		Set<LocalDate> busy = Cars.busyDays(carId);
		for (LocalDate d : days(start, stop))
			if (busy.contains(d))
				return true;
		return false;
	}

	private static List<LocalDate> days(long start, long stop) {
		List<LocalDate> days = new ArrayList<LocalDate>();
		LocalDate last = Instant.ofEpochSecond(stop).atZone(ZoneId.systemDefault()).toLocalDate();
		for (LocalDate d = Instant.ofEpochSecond(start).atZone(ZoneId.systemDefault()).toLocalDate(); !d.isAfter(last); d = d.plusDays(1))
			days.add(d);
		return days;
	}

	private static void refund(JSONObject order, String note) throws Exception {
		order.put("pay_status", "2");
		Members.credit(order.getString("member_id"), order.getDouble("paid"), note + "，订单号" + order.getString("order_sn"));
	}

	private static JSONObject bySn(String sn) throws Exception {
		for (JSONObject order : orders.values())
			if (order.getString("order_sn").equals(sn))
				return order;
		return null;
	}

	private static String phone(String memberId) {
		Map<String, String> member = Members.get(memberId);
		return member == null || member.get("phone") == null ? "" : member.get("phone");
	}

	private static double number(String s) {
		try {
			return Double.parseDouble(s);
		} catch (RuntimeException e) {
			return 0;
		}
	}

	private static String money(double value) {
		return new java.math.BigDecimal(value).setScale(2, java.math.RoundingMode.HALF_UP).stripTrailingZeros()
				.toPlainString();
	}

	private static Map<String, List<String>> tabs(String... flags) {
		Map<String, List<String>> tabs = new HashMap<String, List<String>>();
		for (int i = 0; i < flags.length; i++)
			tabs.put("PROC" + (i + 1), Arrays.asList(flags[i].split(",")));
		return tabs;
	}
}
