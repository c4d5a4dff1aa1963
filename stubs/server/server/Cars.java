// Part of the replacement backend server, a stand-in for the app's backend: the owners' cars, their
// pictures, documents, unrentable days, position and doors, and the renters' car lists.
package server;

import static server.BackendServer.q;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A car is the JSON object the owner's list sends: every value a string, each picture an object
 * that exists only once uploaded. status "0" = data incomplete, "31" = complete and under review;
 * authstatus "1" = approved (an admin's act: {@link #approve}). Only approved cars reach the renters.
 */
public class Cars {

	static final Map<String, JSONObject> cars = new LinkedHashMap<String, JSONObject>();
	private static final Map<String, TreeSet<LocalDate>> disabled = new HashMap<String, TreeSet<LocalDate>>();
	private static final String[] PHOTOS = { "cover", "lba_pic", "front_pic", "back_pic", "side_pic" };
	private static final String[] DOCUMENTS = { "idcard_pic", "idcard_bpic", "licence_pic", "insure_pic" };
	private static int lastId, lastFile;

	static void register() {
		on("/app.php/CarRegistration/doRegCar", r -> saveCar(r, null));
		on("/app.php/CarRegistration/doUpdateCarBasicInfo", r -> saveCar(r, r.get("carId")));
		on("/app.php/CarRegistration/doUpdateCarPrice", Cars::updatePrice);
		on("/app.php/CarRegistration/doUpdateDisableDate", Cars::updateDisableDate);
		on("/app.php/CarRegistration/doUpdateCarDescription", Cars::updateDescription);
		on("/app.php/CarOwner/doGetOwnerCarList", Cars::ownerCars);
		on("/app.php/NV/doGetBrandList", r -> keyValues(BackendServer.data().getJSONArray("brands")));
		on("/app.php/NV/doGetCarTypeListByBrandId", r -> keyValues(types(r.get("brandId"))));
		on("/app.php/NV/doGetCarVersionListByCarTypeId", r -> keyValues(versions(r.get("typeId"))));
		on("/app.php/Car/doGetCarList", Cars::carList);
		on("/app.php/Car/doGetAvailableBrandList", Cars::availableBrands);
		on("/app.php/Car/doGetRentedDays", Cars::rentedDays);
		on("/app.php/Car/doGetRealPosition", Cars::realPosition);
		on("/app.php/Car/doOpenDoor", r -> door(r, "1"));
		on("/app.php/Car/doCloseDoor", r -> door(r, "0"));
		on("/app.php/File/doCarFileUpload", Cars::carPhoto);
		on("/app.php/File/doCarOwnerFileUpload", Cars::carDocument);
		Orders.register();
	}

	/** Test hook: the admin's approval of a car whose data is complete (status "31"). */
	public static synchronized boolean approve(String carId) {
		JSONObject car = cars.get(carId);
		if (car == null || !car.optString("status").equals("31"))
			return false;
		put(car, "authstatus", "1");
		return true;
	}

	/** Test hook: the admin's recommendation, which puts a car in the "group" list. */
	public static synchronized boolean recommend(String carId) {
		JSONObject car = cars.get(carId);
		if (car == null)
			return false;
		put(car, "position", "1");
		put(car, "car_group", "S");
		return true;
	}

	/** Routes share one lock with the orders, which expire first. */
	static void on(String path, BackendServer.Api api) {
		BackendServer.route(path, r -> {
			synchronized (Cars.class) {
				Orders.expire();
				return api.handle(r);
			}
		});
	}

	private static Object saveCar(BackendServer.Req r, String carId) throws Exception {
		String memberId = r.get("memberId");
		if (Members.check(memberId, r.get("epw")) == null)
			return q("AUTHENICATION_ERROR");
		JSONObject car = carId == null ? null : owned(carId, memberId);
		if (carId != null && car == null)
			return q("T_FAIL");
		String pro = r.get("licence_pro").trim(), code = r.get("licence_code").trim();
		String number = r.get("licence_number").trim().toUpperCase();
		if (pro.isEmpty() || code.isEmpty() || number.isEmpty() || !r.get("gearbox").matches("[01]")
				|| !r.get("extra_config").matches("[0-3]") || !r.get("reg_time").matches("\\d{4}")
				|| r.get("capacity").isEmpty() || r.get("load").isEmpty() || r.get("road_life").isEmpty())
			return q("T_FAIL");
		for (JSONObject c : cars.values())
			if (c != car && (c.getString("licence_pro") + c.getString("licence_code") + c.getString("licence_number"))
					.equals(pro + code + number))
				return q("LICENCE_EXISTS_ERROR");
		JSONObject[] model = model(r.get("brand_id"), r.get("car_ver_id"));
		if (model == null)
			return q("T_FAIL");
		long now = System.currentTimeMillis() / 1000;
		if (car == null) {
			int recent = 0;
			for (JSONObject c : cars.values())
				if (c.getString("member_id").equals(memberId) && c.getLong("create_time") > now - 3600)
					recent++;
			if (recent >= 5)
				return q("REG_OVER_LIMIT_ERROR");
			String id = "" + ++lastId;
			car = new JSONObject();
			for (String key : new String[] { "formattedAddress", "province", "city", "district", "lat", "lng",
					"description", "get_explain", "car_group" })
				car.put(key, "");
			car.put("car_id", id).put("id", id).put("member_id", memberId).put("create_time", "" + now)
					.put("authstatus", "0").put("position", "0").put("door", "0");
			cars.put(id, car);
		}
		car.put("brand_id", model[0].getString("key")).put("brand", model[0].getString("value"))
				.put("type", model[1].getString("value")).put("car_ver_id", model[2].getString("key"))
				.put("ver", model[2].getString("value")).put("price_sys", model[2].getString("price_sys"));
		if (!car.has("price_day"))
			car.put("price_day", model[2].getString("price_sys"));
		boolean gps = (Integer.parseInt(r.get("extra_config")) & 1) == 1;
		car.put("licence_pro", pro).put("licence_code", code).put("licence_number", number)
				.put("capacity", r.get("capacity")).put("load", r.get("load")).put("gearbox", r.get("gearbox"))
				.put("is_auto", r.get("gearbox")).put("road_life", r.get("road_life"))
				.put("extra_config", r.get("extra_config")).put("reg_time", r.get("reg_time"))
				.put("citycode", r.get("citycode")).put("gps_car_id", gps ? car.getString("car_id") : "0")
				.put("auto_get_car", gps ? "1" : "0");
		refresh(car);
		return q("T_OK");
	}

	private static Object updatePrice(BackendServer.Req r) throws Exception {
		JSONObject car = ownedChecked(r.get("memberId"), r.get("epw"), r.get("carId"));
		if (car == null || !r.get("price_day").matches("\\d{1,6}"))
			return q("T_FAIL");
		int price = Integer.parseInt(r.get("price_day")), sys = car.getInt("price_sys");
		if (price <= 0 || price < 0.5 * sys || price > 1.5 * sys)
			return q("T_FAIL");
		put(car, "price_day", "" + price);
		return q("T_OK");
	}

	/** disable_date is ArrayList.toString() of "yyyy-M-d" days: "[2015-9-3, 2015-9-10]". */
	private static Object updateDisableDate(BackendServer.Req r) throws Exception {
		JSONObject car = ownedChecked(r.get("memberId"), r.get("epw"), r.get("carId"));
		if (car == null)
			return q("T_FAIL");
		TreeSet<LocalDate> days = new TreeSet<LocalDate>();
		for (String s : r.get("disable_date").replaceAll("[\\[\\]]", "").split(",")) {
			LocalDate day = day(s.trim());
			if (day != null)
				days.add(day);
		}
		disabled.put(car.getString("car_id"), days);
		return q("T_OK");
	}

	private static Object updateDescription(BackendServer.Req r) throws Exception {
		JSONObject car = ownedChecked(r.get("memberId"), r.get("epw"), r.get("carId"));
		String address = r.get("formattedAddress");
		if (car == null || address.isEmpty() || r.get("description").length() > 255 || r.get("get_explain").length() > 255)
			return q("T_FAIL");
		try {
			Double.parseDouble(r.get("lat"));
			Double.parseDouble(r.get("lng"));
		} catch (NumberFormatException e) {
			return q("T_FAIL");
		}
		// Only a place name before "(" is split; a point such as "22.5,114.0(...)" leaves all three empty.
		String name = address.split("\\(")[0];
		Matcher m = Pattern.compile("^(.*?省)?(.*?市)?(.*?[区县])?").matcher(name.matches("[^\\d,]*") ? name : "");
		m.find();
		car.put("formattedAddress", address).put("lat", r.get("lat")).put("lng", r.get("lng"))
				.put("province", m.group(1) == null ? "" : m.group(1)).put("city", m.group(2) == null ? "" : m.group(2))
				.put("district", m.group(3) == null ? "" : m.group(3)).put("description", r.get("description"))
				.put("get_explain", r.get("get_explain"));
		refresh(car);
		return q("T_OK");
	}

	private static Object ownerCars(BackendServer.Req r) throws Exception {
		if (Members.check(r.get("id"), r.get("epw")) == null)
			return q("AUTHENICATION_ERROR");
		JSONArray list = new JSONArray();
		for (JSONObject car : cars.values())
			if (car.getString("member_id").equals(r.get("id")))
				list.put(car);
		return list.length() == 0 ? q("NORESULT") : list.toString();
	}

	/**
	 * Approved cars by position (lat, lng: within 50 km, nearest first), or filtered by group, price
	 * range ("1" to "3" categories or a search's upper bound), brand id, district code and gear. A
	 * search (which sends brand) with no match answers "NORESULT", the other lists [].
	 */
	private static Object carList(BackendServer.Req r) throws Exception {
		final Map<JSONObject, Double> distance = new HashMap<JSONObject, Double>();
		List<JSONObject> list = new ArrayList<JSONObject>();
		String[] districts = { "LW", "罗湖区", "FT", "福田区", "NS", "南山区", "BA", "宝安区", "LG", "龙岗区", "YT", "盐田区" };
		for (JSONObject car : cars.values()) {
			if (!car.getString("authstatus").equals("1"))
				continue;
			if (!r.get("lat").isEmpty()) {
				if (car.getString("lat").isEmpty())
					continue;
				double d = km(Double.parseDouble(r.get("lat")), Double.parseDouble(r.get("lng")),
						car.getDouble("lat"), car.getDouble("lng"));
				if (d > 50)
					continue;
				distance.put(car, d);
			} else {
				double price = car.getDouble("price_day");
				String range = r.get("priceRange"), brand = r.get("brand"), gear = r.get("gear");
				String district = r.get("district");
				for (int i = 0; i < districts.length; i += 2)
					if (districts[i].equals(district))
						district = districts[i + 1];
				if (r.params.containsKey("group") && !r.get("group").equals(car.getString("car_group"))
						|| range.equals("1") && price > 200 || range.equals("2") && (price <= 200 || price > 500)
						|| range.equals("3") && price <= 500
						|| range.matches("\\d{3,}") && (price > Integer.parseInt(range) || price <= lower(range))
						|| !brand.isEmpty() && !brand.equals("0") && !brand.equals(car.getString("brand_id"))
						|| !district.isEmpty() && !district.equals("A") && !district.equals(car.getString("district"))
						|| gear.equals("A") && !car.getString("gearbox").equals("1")
						|| gear.equals("M") && !car.getString("gearbox").equals("0"))
					continue;
			}
			list.add(car);
		}
		list.sort((a, b) -> Double.compare(distance.getOrDefault(a, 0d), distance.getOrDefault(b, 0d)));
		JSONArray out = new JSONArray();
		for (JSONObject car : list)
			out.put(forRenter(car));
		return out.length() == 0 && r.params.containsKey("brand") ? q("NORESULT") : out.toString();
	}

	/** The search's price codes are upper bounds: 100, 200, 500, 1000. */
	private static int lower(String range) {
		switch (range) {
		case "200":
			return 100;
		case "500":
			return 200;
		case "1000":
			return 500;
		default:
			return -1;
		}
	}

	private static Object availableBrands(BackendServer.Req r) throws Exception {
		Map<String, String> brands = new LinkedHashMap<String, String>();
		for (JSONObject car : cars.values())
			if (car.getString("authstatus").equals("1"))
				brands.put(car.getString("brand_id"), car.getString("brand"));
		JSONArray out = new JSONArray();
		for (Map.Entry<String, String> e : brands.entrySet())
			out.put(new JSONObject().put("id", e.getKey()).put("brand", e.getValue()));
		return out.toString();
	}

	/** Unpadded "yyyy-M-d" days; none is the callers' own marker ["******"]. */
	private static Object rentedDays(BackendServer.Req r) {
		JSONArray out = new JSONArray();
		for (LocalDate d : busyDays(r.get("car_id")))
			out.put(d.getYear() + "-" + d.getMonthValue() + "-" + d.getDayOfMonth());
		if (out.length() == 0)
			out.put("******");
		return out.toString();
	}

	/** The owner's unrentable days and the days of the car's paid, accepted or running orders. */
	static TreeSet<LocalDate> busyDays(String carId) {
		TreeSet<LocalDate> days = new TreeSet<LocalDate>(Orders.bookedDays(carId));
		if (disabled.containsKey(carId))
			days.addAll(disabled.get(carId));
		return days;
	}

	private static Object realPosition(BackendServer.Req r) throws Exception {
		JSONObject car = ownedChecked(r.get("owner_id"), r.get("epw"), r.get("carId"));
		if (car == null || car.getString("lat").isEmpty())
			return q("GET_REALPOS_FAIL");
		if (car.getString("gps_car_id").equals("0"))
			return q("GPS_NOT_SET");
		return new JSONObject().put("X", car.getString("lng")).put("Y", car.getString("lat")).toString();
	}

	private static Object door(BackendServer.Req r, String state) throws Exception {
		JSONObject car = ownedChecked(r.get("owner_id"), r.get("epw"), r.get("car_id"));
		if (car == null || car.getString("gps_car_id").equals("0") || car.getString("auto_get_car").equals("0"))
			return q("T_FAIL");
		put(car, "door", state);
		return q("T_OK");
	}

	/** Three sizes of one photo; the reply and the car's picture object hold their paths. */
	private static Object carPhoto(BackendServer.Req r) throws Exception {
		String[] types = { "COVER", "LBA_PIC", "FRONT_PIC", "BACK_PIC", "SIDE_PIC" };
		JSONObject car = cars.get(r.get("carId"));
		int type = java.util.Arrays.asList(types).indexOf(r.get("type"));
		if (car == null || type < 0)
			return q("SUB_CARIMG_PARAMETER_ERROR");
		JSONObject pic = new JSONObject();
		for (String size : new String[] { "pc", "list", "app" }) {
			byte[] img = image(r.get(size + "_img"));
			if (img == null)
				return q("SUB_CARIMG_PARAMETER_ERROR");
			pic.put(size + "_pic", BackendServer.storeFile("car" + car.getString("car_id") + "_"
					+ PHOTOS[type] + "_" + size + "_" + ++lastFile + ".jpg", img));
		}
		put(car, PHOTOS[type], pic);
		refresh(car);
		return pic.toString();
	}

	/** One document; the reply is its path as a JSON string, also kept in the car. */
	private static Object carDocument(BackendServer.Req r) throws Exception {
		String[] types = { "ID_FRONT", "ID_BACK", "LICENCE", "INSURANCE" };
		JSONObject car = cars.get(r.get("carId"));
		int type = java.util.Arrays.asList(types).indexOf(r.get("type"));
		byte[] img = image(r.get("img"));
		if (car == null || type < 0 || img == null)
			return null;
		String path = BackendServer.storeFile("car" + car.getString("car_id") + "_" + DOCUMENTS[type] + "_"
				+ ++lastFile + ".jpg", img);
		put(car, DOCUMENTS[type], path);
		refresh(car);
		return q(path);
	}

	/** Base64 text as the app's encoder writes it (line breaks allowed); null if empty or broken. */
	static byte[] image(String base64) {
		try {
			byte[] img = Base64.getMimeDecoder().decode(base64);
			return img.length == 0 ? null : img;
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	/** The car as the renters' lists and the detail page read it: with the owner's name. */
	private static JSONObject forRenter(JSONObject car) throws Exception {
		Map<String, String> owner = Members.get(car.getString("member_id"));
		String name = owner == null ? null : owner.get("real_name");
		return new JSONObject(car.toString()).put("real_name", name == null ? "" : name);
	}

	/** Complete data (five photos, four documents, the place) puts the car under review. */
	private static void refresh(JSONObject car) throws Exception {
		boolean complete = !car.getString("lat").isEmpty();
		for (String key : PHOTOS)
			complete &= car.has(key);
		for (String key : DOCUMENTS)
			complete &= car.has(key);
		car.put("complated", complete ? "1" : "0").put("status", complete ? "31" : "0")
				.put("update_time", "" + System.currentTimeMillis() / 1000);
	}

	private static void put(JSONObject car, String key, Object value) {
		try {
			car.put(key, value);
		} catch (org.json.JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private static JSONObject owned(String carId, String memberId) throws Exception {
		JSONObject car = cars.get(carId);
		return car != null && car.getString("member_id").equals(memberId) ? car : null;
	}

	private static JSONObject ownedChecked(String memberId, String epw, String carId) throws Exception {
		return Members.check(memberId, epw) == null ? null : owned(carId, memberId);
	}

	/** Brand, type and version of a version id, if the version belongs to the brand. */
	private static JSONObject[] model(String brandId, String versionId) throws Exception {
		JSONArray brands = BackendServer.data().getJSONArray("brands");
		for (int i = 0; i < brands.length(); i++) {
			JSONObject brand = brands.getJSONObject(i);
			if (!brand.getString("key").equals(brandId))
				continue;
			JSONArray types = brand.getJSONArray("types");
			for (int j = 0; j < types.length(); j++) {
				JSONArray versions = types.getJSONObject(j).getJSONArray("versions");
				for (int k = 0; k < versions.length(); k++)
					if (versions.getJSONObject(k).getString("key").equals(versionId))
						return new JSONObject[] { brand, types.getJSONObject(j), versions.getJSONObject(k) };
			}
		}
		return null;
	}

	private static JSONArray types(String brandId) throws Exception {
		JSONArray brands = BackendServer.data().getJSONArray("brands");
		for (int i = 0; i < brands.length(); i++)
			if (brands.getJSONObject(i).getString("key").equals(brandId))
				return brands.getJSONObject(i).getJSONArray("types");
		return new JSONArray();
	}

	private static JSONArray versions(String typeId) throws Exception {
		JSONArray brands = BackendServer.data().getJSONArray("brands");
		for (int i = 0; i < brands.length(); i++) {
			JSONArray types = brands.getJSONObject(i).getJSONArray("types");
			for (int j = 0; j < types.length(); j++)
				if (types.getJSONObject(j).getString("key").equals(typeId))
					return types.getJSONObject(j).getJSONArray("versions");
		}
		return new JSONArray();
	}

	private static String keyValues(JSONArray items) throws Exception {
		JSONArray out = new JSONArray();
		for (int i = 0; i < items.length(); i++)
			out.put(new JSONObject().put("key", items.getJSONObject(i).getInt("key"))
					.put("value", items.getJSONObject(i).getString("value")));
		return out.toString();
	}

	/** A "yyyy-M-d" day (zero padding allowed), or null. */
	static LocalDate day(String s) {
		if (!s.matches("\\d{4}-\\d{1,2}-\\d{1,2}"))
			return null;
		String[] f = s.split("-");
		try {
			return LocalDate.of(Integer.parseInt(f[0]), Integer.parseInt(f[1]), Integer.parseInt(f[2]));
		} catch (java.time.DateTimeException e) {
			return null;
		}
	}

	private static double km(double lat1, double lng1, double lat2, double lng2) {
		double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
		double a = Math.pow(Math.sin(dLat / 2), 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
		return 6371 * 2 * Math.asin(Math.sqrt(a));
	}
}
