/*
 * Stand-in for the app's server (the real server is not to be had): a small working replacement
 * on com.sun.net.httpserver, listening on 127.0.0.1, its state in memory, started from
 * stubs/server/seed.json (relative to the working directory). It serves proxy-form requests
 * (Volley's absolute http://203.0.113.10:8080/... through http.proxyHost/http.proxyPort) and plain
 * ones (loopj through pcb.serviceHost) alike, reads the query string and the form body (not a body
 * that the Content-Type calls JSON, which a form-reading server can't parse), and answers application/json;charset=UTF-8, status 200, with the envelope
 * {"success","errorType","errorMsg","data"}. /logged/ calls need the session cookie signCiphertext
 * that /user/login.do sets. Images: /icon/headImage/<userId>.png and /staticimage. Pushes wait for the
 * device (the deviceToken cookie of the user's app) until the push stand-in takes them from
 * /push/fetch.do?deviceToken=….
 */
package server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public class PcbServer {

	static final String SEED = "stubs/server/seed.json";

	private final HttpServer http;
	private final Store store;
	private final Api api;
	private final Gson gson = new GsonBuilder().serializeNulls().create();

	/** One request: its path, its parameters (query and body), cookies, uploaded files and caller. */
	static class Req {
		String path;
		final Map<String, String> p = new HashMap<String, String>();
		final Map<String, String> cookies = new HashMap<String, String>();
		final Map<String, byte[]> files = new HashMap<String, byte[]>();
		byte[] body;
		JsonObject user;
		String setCookie;

		boolean has(String k) {
			return p.containsKey(k);
		}

		String s(String k) {
			return p.get(k);
		}

		String need(String k) {
			String v = p.get(k);
			if (v == null) throw new Api.Fail("LACK_PARAM", "缺少参数" + k);
			return v;
		}

		int i(String k, int def) {
			try {
				return p.containsKey(k) ? Integer.parseInt(p.get(k).trim()) : def;
			} catch (NumberFormatException e) {
				throw new Api.Fail("PARAM_TYPE_ERROR", "参数" + k + "格式错误");
			}
		}

		double d(String k, double def) {
			try {
				return p.containsKey(k) && !p.get(k).isEmpty() ? Double.parseDouble(p.get(k).trim()) : def;
			} catch (NumberFormatException e) {
				throw new Api.Fail("PARAM_TYPE_ERROR", "参数" + k + "格式错误");
			}
		}
	}

	private PcbServer(int port) throws Exception {
		store = new Store(SEED);
		api = new Api(store);
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/", this::handle);
		http.start();
	}

	public static PcbServer start(int port) {
		try {
			return new PcbServer(port);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		} catch (Exception e) {
			throw new IllegalStateException("cannot start the server from " + SEED, e);
		}
	}

	public int port() {
		return http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
	}

	public static void main(String[] args) {
		PcbServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		System.out.println("PcbServer listening on 127.0.0.1:" + s.port());
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			Req r = new Req();
			r.path = ex.getRequestURI().getPath();
			r.body = ex.getRequestBody().readAllBytes();
			form(r, ex.getRequestURI().getRawQuery());
			String type = ex.getRequestHeaders().getFirst("Content-Type");
			if (type != null && type.toLowerCase().startsWith("multipart/")) multipart(r, type);
			else if (type == null || !type.toLowerCase().startsWith("application/json")) form(r, new String(r.body, StandardCharsets.UTF_8));
			List<String> cookies = ex.getRequestHeaders().get("Cookie");
			if (cookies != null) {
				for (String line : cookies) {
					for (String c : line.split(";")) {
						int eq = c.indexOf('=');
						if (eq > 0) r.cookies.put(c.substring(0, eq).trim(), c.substring(eq + 1).trim());
					}
				}
			}
			if (r.path.startsWith("/icon/headImage/") || r.path.equals("/staticimage")) {
				image(ex, r);
				return;
			}
			JsonObject env = new JsonObject();
			synchronized (store) {
				try {
					String token = r.cookies.get("signCiphertext");
					Integer uid = token == null ? null : store.sessions.get(token);
					if (uid != null) r.user = store.users.get(uid);
					if (uid != null) store.device(uid, r.cookies.get("deviceToken"));
					if (r.path.startsWith("/logged/") && r.user == null) {
						if (store.replaced.contains(token)) throw new Api.Fail("OTHER_DEVICE_LOGGED", "您的账号已在其他设备登录");
						throw new Api.Fail("UN_LOGIN", "请先登录");
					}
					if (r.path.equals("/cpi/crash")) {
						String report = new String(r.body, StandardCharsets.UTF_8);
						try {
							store.crashes.add(JsonParser.parseString(report));
						} catch (RuntimeException notJson) {
							store.crashes.add(new com.google.gson.JsonPrimitive(report));
						}
						env.add("data", null);
						env.addProperty("en", 0); // the crash SDK reads "en" (0 = accepted)
					} else {
						Object data = api.call(r);
						env.add("data", data instanceof JsonElement ? (JsonElement) data : gson.toJsonTree(data));
					}
					env.addProperty("success", true);
					env.add("errorType", null);
					env.add("errorMsg", null);
				} catch (Api.Fail f) {
					env = new JsonObject();
					env.addProperty("success", false);
					env.addProperty("errorType", f.type);
					env.addProperty("errorMsg", f.getMessage());
					env.add("data", null);
				}
			}
			if (r.setCookie != null) ex.getResponseHeaders().add("Set-Cookie", r.setCookie);
			send(ex, "application/json;charset=UTF-8", gson.toJson(env).getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			e.printStackTrace();
			JsonObject env = new JsonObject();
			env.addProperty("success", false);
			env.addProperty("errorType", "SERVER_ERROR");
			env.addProperty("errorMsg", "服务器错误");
			send(ex, "application/json;charset=UTF-8", gson.toJson(env).getBytes(StandardCharsets.UTF_8));
		}
	}

	private static void send(HttpExchange ex, String type, byte[] b) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(200, b.length);
		OutputStream o = ex.getResponseBody();
		o.write(b);
		o.close();
	}

	/** Adds the pairs of an application/x-www-form-urlencoded text (a bare key counts as empty). */
	private static void form(Req r, String s) {
		if (s == null || s.isEmpty()) return;
		for (String pair : s.split("&")) {
			if (pair.isEmpty()) continue;
			int eq = pair.indexOf('=');
			String k = decode(eq < 0 ? pair : pair.substring(0, eq)), v = eq < 0 ? "" : decode(pair.substring(eq + 1));
			if (!k.isEmpty()) r.p.put(k, v);
		}
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (Exception e) {
			return s;
		}
	}

	/** Parts of a multipart body: fields into the parameters, files (parts with a filename) into files. */
	private static void multipart(Req r, String type) {
		int at = type.indexOf("boundary=");
		if (at < 0) return;
		String b = type.substring(at + 9).split(";")[0].trim().replace("\"", "");
		byte[] sep = ("--" + b).getBytes(StandardCharsets.ISO_8859_1), body = r.body;
		int pos = indexOf(body, sep, 0);
		while (pos >= 0) {
			int start = pos + sep.length;
			if (start + 2 <= body.length && body[start] == '-' && body[start + 1] == '-') break;
			int head = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			int end = indexOf(body, sep, start);
			if (head < 0 || end < 0) break;
			String headers = new String(body, start, head - start, StandardCharsets.UTF_8);
			int from = head + 4, to = end - 2 >= from ? end - 2 : end;
			byte[] content = java.util.Arrays.copyOfRange(body, from, to);
			String name = attr(headers, "name"), file = attr(headers, "filename");
			if (name != null) {
				if (file != null) r.files.put(name, content);
				else r.p.put(name, new String(content, StandardCharsets.UTF_8));
			}
			pos = end;
		}
	}

	private static String attr(String headers, String a) {
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("[; ]" + a + "=\"([^\"]*)\"").matcher(headers);
		return m.find() ? m.group(1) : null;
	}

	private static int indexOf(byte[] h, byte[] n, int from) {
		outer: for (int i = Math.max(0, from); i <= h.length - n.length; i++) {
			for (int j = 0; j < n.length; j++) if (h[i + j] != n[j]) continue outer;
			return i;
		}
		return -1;
	}

	/** A user's uploaded photo or a plain square in a colour of its own; the static map a plain field. */
	private void image(HttpExchange ex, Req r) throws IOException {
		byte[] img;
		if (r.path.equals("/staticimage")) {
			img = png(clamp(r, "width", 100), clamp(r, "height", 50), 0xD8E8C8);
		} else {
			String id = r.path.substring("/icon/headImage/".length()).replace(".png", "");
			int uid = id.matches("\\d+") ? Integer.parseInt(id) : 0;
			synchronized (store) {
				img = store.photos.get(uid);
			}
			if (img == null) {
				int[] palette = { 0x4A90D9, 0xE67E22, 0x27AE60, 0x8E44AD, 0xC0392B, 0x16A085 };
				img = png(48, 48, palette[Math.abs(uid) % palette.length]);
			}
		}
		send(ex, "image/png", img);
	}

	private static int clamp(Req r, String k, int def) {
		try {
			return Math.max(1, Math.min(1024, Integer.parseInt(r.s(k))));
		} catch (Exception e) {
			return def;
		}
	}

	/** A PNG of one colour (8-bit RGB). */
	static byte[] png(int w, int h, int rgb) throws IOException {
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		DeflaterOutputStream z = new DeflaterOutputStream(raw);
		for (int y = 0; y < h; y++) {
			z.write(0);
			for (int x = 0; x < w; x++) {
				z.write(rgb >> 16);
				z.write(rgb >> 8);
				z.write(rgb);
			}
		}
		z.close();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n' });
		ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
		int32(ihdr, w);
		int32(ihdr, h);
		ihdr.write(new byte[] { 8, 2, 0, 0, 0 });
		chunk(out, "IHDR", ihdr.toByteArray());
		chunk(out, "IDAT", raw.toByteArray());
		chunk(out, "IEND", new byte[0]);
		return out.toByteArray();
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
		int32(out, data.length);
		byte[] t = type.getBytes(StandardCharsets.US_ASCII);
		out.write(t);
		out.write(data);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		int32(out, (int) crc.getValue());
	}

	private static void int32(ByteArrayOutputStream o, int v) {
		o.write(v >>> 24);
		o.write(v >>> 16);
		o.write(v >>> 8);
		o.write(v);
	}
}
