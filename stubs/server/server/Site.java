// Part of the replacement backend server, a stand-in for the app's backend: reference lists, web pages and pictures,
// the payment charge (a billing service's request) and the crash SDK's report path.
package server;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

public class Site {

	/** The crash reports posted by the crash SDK stand-in, as posted. */
	public static final List<String> crashReports = Collections.synchronizedList(new ArrayList<String>());

	private static int charges;

	static void register() throws Exception {
		BackendServer.route("/app.php/NV/doGetSeatList", r -> list("seats"));
		BackendServer.route("/app.php/NV/doGetMileageList", r -> list("mileages"));
		BackendServer.route("/app.php/Util/doGetHomeBanners", r -> list("banners"));
		BackendServer.route("/app.php/Util/doGetRecharge", r -> list("recharge"));
		BackendServer.route("/app.php/Util/doGetPackageList", r -> list("packages"));
		BackendServer.route("/pingpp/work/pay.php", Site::charge);
		BackendServer.route("/cpi/crash", r -> {
			crashReports.add(new String(r.body, StandardCharsets.UTF_8));
			return "{\"en\":0}";
		});
		JSONObject pages = BackendServer.data().getJSONObject("pages");
		for (Iterator<String> it = pages.keys(); it.hasNext();) {
			String path = it.next();
			String title = pages.getString(path);
			BackendServer.route(path, r -> page(path, title, r));
		}
		JSONArray pictures = BackendServer.data().getJSONArray("pictures");
		for (int i = 0; i < pictures.length(); i++) {
			String path = pictures.getString(i);
			BackendServer.route(path, r -> picture(path));
		}
	}

	private static String list(String key) throws Exception {
		return BackendServer.data().getJSONArray(key).toString();
	}

	/** A charge made from the posted order: the billing service answers it unpaid; the app's payment activity goes on from there. */
	private static synchronized Object charge(BackendServer.Req r) throws Exception {
		JSONObject order = new JSONObject(new String(r.body, StandardCharsets.UTF_8));
		JSONObject charge = new JSONObject();
		charge.put("id", "ch_" + (++charges));
		charge.put("object", "charge");
		charge.put("created", System.currentTimeMillis() / 1000);
		charge.put("livemode", false);
		charge.put("paid", false);
		charge.put("channel", order.getString("channel"));
		charge.put("order_no", order.getString("orderid"));
		charge.put("amount", order.getInt("amount"));
		charge.put("currency", "cny");
		return charge.toString();
	}

	private static String page(String path, String title, BackendServer.Req r) {
		String body = "<h1>" + title + "</h1>";
		if (path.equals("/html/register2/index.php")) // the invite link: registering here makes the new member an invitee of corpId
			body += "<form method=\"post\" action=\"/app.php/Member/doRegister\"><input type=\"hidden\" name=\"corpId\" value=\""
					+ r.get("corpId").replaceAll("[^0-9A-Za-z]", "") + "\">手机号<input name=\"phone\">账号<input name=\"login\">"
					+ "密码<input type=\"password\" name=\"password\"><input type=\"submit\" value=\"获取验证码\"></form>"
					+ "<form method=\"post\" action=\"/app.php/Member/doVerifySms\">手机号<input name=\"phone\">验证码<input name=\"verify_code\">"
					+ "<input type=\"submit\" value=\"注册\"></form>";
		return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body>" + body + "</body></html>";
	}

	/** A plain picture in a colour of its own. */
	private static byte[] picture(String path) throws Exception {
		BufferedImage image = new BufferedImage(320, 160, BufferedImage.TYPE_INT_RGB);
		int rgb = Color.HSBtoRGB((path.hashCode() & 0xff) / 255f, 0.5f, 0.9f);
		for (int x = 0; x < 320; x++)
			for (int y = 0; y < 160; y++)
				image.setRGB(x, y, rgb);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}
}
