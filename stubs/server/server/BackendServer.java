// Part of the replacement backend server, a stand-in for the app's backend (placeholder hosts, state in memory).
package server;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

public class BackendServer {

	public interface Api {
		Object handle(Req r) throws Exception;
	}

	public static class Req {
		public final Map<String, String> params = new HashMap<String, String>();
		public final byte[] body;

		Req(String query, String type, byte[] body) {
			this.body = body;
			form(query);
			if (type != null && type.startsWith("application/x-www-form-urlencoded"))
				form(new String(body, StandardCharsets.UTF_8));
		}

		public String get(String name) {
			String v = params.get(name);
			return v == null ? "" : v;
		}

		private void form(String s) {
			if (s == null || s.isEmpty())
				return;
			for (String pair : s.split("&")) {
				int i = pair.indexOf('=');
				String k = i < 0 ? pair : pair.substring(0, i);
				String v = i < 0 ? "" : pair.substring(i + 1);
				try {
					params.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
				} catch (Exception e) {
					params.put(k, v);
				}
			}
		}
	}

	private static final Map<String, Api> routes = new ConcurrentHashMap<String, Api>();
	private static final Map<String, byte[]> stored = new ConcurrentHashMap<String, byte[]>();
	/**
	 * Test hook, a backend that fails: the next call of a path given here (as the code names it, e.g.
	 * "/app.php/Car/doGetCarList") gets status 500 with this body. With CLOSE, every call of it gets no answer at
	 * all (the connection closes, and the client's retries too) until the test removes it.
	 */
	public static final Map<String, String> faults = new ConcurrentHashMap<String, String>();
	public static final String CLOSE = "(close)";
	private static JSONObject data;
	private static boolean started;

	public static synchronized void start() {
		if (started)
			return;
		try {
			Members.register();
			Site.register();
			Cars.register();
			Executor executor = Executors.newFixedThreadPool(4);
			HttpHandler handler = BackendServer::dispatch;
			HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
			http.createContext("/", handler);
			http.setExecutor(executor);
			HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
			KeyStore ks = KeyStore.getInstance("JKS");
			try (InputStream in = BackendServer.class.getResourceAsStream("/server.jks")) {
				ks.load(in, "changeit".toCharArray());
			}
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(ks, "changeit".toCharArray());
			SSLContext ssl = SSLContext.getInstance("TLS");
			ssl.init(kmf.getKeyManagers(), null, null);
			https.setHttpsConfigurator(new HttpsConfigurator(ssl));
			https.createContext("/", handler);
			https.setExecutor(executor);
			http.start();
			https.start();
			started = true;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static void route(String path, Api api) {
		routes.put(trim(path), api);
	}

	public static String q(String code) {
		return "\"" + code + "\"";
	}

	public static String storeFile(String name, byte[] data) {
		String path = "/upload/" + name;
		stored.put(path, data);
		return path;
	}

	public static synchronized JSONObject data() {
		if (data == null) {
			try (InputStream in = BackendServer.class.getResourceAsStream("/server/data.json")) {
				data = new JSONObject(new String(read(in), StandardCharsets.UTF_8));
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		return data;
	}

	private static String trim(String path) {
		return path.length() > 1 && path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
	}

	private static byte[] read(InputStream in) throws java.io.IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0;)
			out.write(buf, 0, n);
		return out.toByteArray();
	}

	private static void dispatch(HttpExchange ex) throws java.io.IOException {
		String path = trim(ex.getRequestURI().getPath());
		String body = faults.get(path);
		if (body != null) {
			if (!body.equals(CLOSE)) {
				faults.remove(path);
				byte[] b = body.getBytes(StandardCharsets.UTF_8);
				ex.sendResponseHeaders(500, b.length);
				ex.getResponseBody().write(b);
			}
			ex.close();
			return;
		}
		int status = 200;
		byte[] out;
		String type;
		try {
			Object res = null;
			Api api = routes.get(path);
			if (api != null && !(ex instanceof HttpsExchange) && (path.startsWith("/app.php") || path.startsWith("/pingpp"))) {
				System.out.println("BackendServer: refused over plain http " + path);
				status = 403;
				res = "https only";
			} else if (api != null)
				res = api.handle(new Req(ex.getRequestURI().getRawQuery(),
						ex.getRequestHeaders().getFirst("Content-Type"), read(ex.getRequestBody())));
			else
				res = stored.get(path);
			if (res instanceof byte[]) {
				out = (byte[]) res;
				type = path.endsWith(".png") ? "image/png" : path.endsWith(".gif") ? "image/gif" : "image/jpeg";
			} else if (res != null) {
				String s = res.toString();
				out = s.getBytes(StandardCharsets.UTF_8);
				type = s.startsWith("<") ? "text/html; charset=utf-8" : "text/plain; charset=utf-8";
			} else {
				System.out.println("BackendServer: 404 " + ex.getRequestMethod() + " " + ex.getRequestURI());
				status = 404;
				out = "not found".getBytes(StandardCharsets.UTF_8);
				type = "text/plain";
			}
		} catch (Exception e) {
			e.printStackTrace();
			status = 500;
			out = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
			type = "text/plain";
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, out.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(out);
		}
	}
}
