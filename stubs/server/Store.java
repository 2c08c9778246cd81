/*
 * Stand-in for the app's server (the real server is not to be had): the in-memory state of the
 * replacement server, loaded from stubs/server/seed.json, with the helpers the endpoints share
 * (views without private fields, paging, the helper log and its pushes, point decryption, distances,
 * ids).
 * Private fields of a record are kept under keys that start with "_" and never leave the server.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

class Store {

	/** Seed fields of a user that stay on the server. */
	private static final Set<String> PRIVATE = new HashSet<String>(Arrays.asList(
			"password", "payPwd", "coins", "gold", "lat", "lon", "driverComments", "passengerComments"));

	final Map<Integer, JsonObject> users = new LinkedHashMap<Integer, JsonObject>();
	final Map<Integer, JsonObject> orders = new LinkedHashMap<Integer, JsonObject>();
	/** Common lines by lineId; "_userId" is the owner. */
	final Map<Integer, JsonObject> lines = new LinkedHashMap<Integer, JsonObject>();
	/** A driver's temporary route by driverId. */
	final Map<Integer, JsonObject> tempLines = new HashMap<Integer, JsonObject>();
	final List<JsonObject> coupons = new ArrayList<JsonObject>();
	final Map<String, JsonObject> cdkeys = new HashMap<String, JsonObject>();
	/** "userId:cdkey" of every code a user has redeemed. */
	final Set<String> redeemed = new HashSet<String>();
	final List<JsonObject> brands = new ArrayList<JsonObject>();
	final List<JsonObject> promotions = new ArrayList<JsonObject>();
	JsonObject version = new JsonObject();
	JsonObject inviteCoupon;
	/** Private dialogs by dialogId: {dialogId, users:[a,b]}. */
	final Map<Integer, JsonObject> dialogs = new HashMap<Integer, JsonObject>();
	/** Driver groups by driverId: {dialogId, gname, createTime, driverId, passengers:[], _mute:[]}. */
	final Map<Integer, JsonObject> groups = new LinkedHashMap<Integer, JsonObject>();
	/** Messages of a dialog or group by dialogId, oldest first. */
	final Map<Integer, List<JsonObject>> msgs = new HashMap<Integer, List<JsonObject>>();
	/** The helper log (pushMsg) of each user, oldest first. */
	final Map<Integer, List<JsonObject>> helper = new HashMap<Integer, List<JsonObject>>();
	/** "userId:conversation" → the last sequence number the user has read. */
	final Map<String, Integer> lastRead = new HashMap<String, Integer>();
	/** Session token (signCiphertext) → userId. */
	final Map<String, Integer> sessions = new HashMap<String, Integer>();
	/** Session token → the deviceKey cookie of its login (null: none sent). */
	final Map<String, String> sessionDevices = new HashMap<String, String>();
	/** Tokens ended by a login of their user on another device. */
	final Set<String> replaced = new HashSet<String>();
	/** The deviceToken (the push service's device) of each user's app, as its requests last sent it. */
	final Map<Integer, String> devices = new HashMap<Integer, String>();
	/** The pushes waiting for each device, oldest first, until the push stand-in fetches them. */
	final Map<String, List<JsonObject>> pushes = new HashMap<String, List<JsonObject>>();
	final Map<Integer, byte[]> photos = new HashMap<Integer, byte[]>();
	final List<JsonElement> crashes = new ArrayList<JsonElement>();

	private int seq = 1000;

	int next() {
		return ++seq;
	}

	Store(String seedPath) throws Exception {
		JsonObject seed = JsonParser.parseString(new String(Files.readAllBytes(Paths.get(seedPath)),
				StandardCharsets.UTF_8)).getAsJsonObject();
		for (JsonElement e : seed.getAsJsonArray("users")) {
			JsonObject s = e.getAsJsonObject(), u = new JsonObject();
			for (Map.Entry<String, JsonElement> f : s.entrySet()) {
				u.add(PRIVATE.contains(f.getKey()) ? "_" + f.getKey() : f.getKey(), f.getValue());
			}
			def(u, "pushSwitch", "OPEN");
			def(u, "workSwitch", "CLOSE");
			if (!u.has("specialCarDriver")) u.addProperty("specialCarDriver", false);
			if (!u.has("starAsDriver")) u.addProperty("starAsDriver", 5);
			if (!u.has("starAsPassenger")) u.addProperty("starAsPassenger", 5);
			if (!u.has("_coins")) u.addProperty("_coins", 0);
			if (!u.has("_gold")) u.addProperty("_gold", 0);
			u.addProperty("payPwdSet", u.has("_payPwd"));
			u.addProperty("commonLineSet", false);
			def(u, "privateInviteCdkey", String.format("%06X", u.get("userId").getAsInt() * 7919 + 0x1A2B3C));
			users.put(u.get("userId").getAsInt(), u);
		}
		for (JsonElement e : arr(seed, "commonLines")) {
			JsonObject l = e.getAsJsonObject().deepCopy();
			int uid = l.remove("userId").getAsInt();
			l.addProperty("_userId", uid);
			l.addProperty("lineId", next());
			lines.put(l.get("lineId").getAsInt(), l);
			users.get(uid).addProperty("commonLineSet", true);
		}
		for (JsonElement e : arr(seed, "helperLog")) {
			JsonObject m = e.getAsJsonObject();
			log(m.get("userId").getAsInt(), m.get("type").getAsString(), m.get("content").getAsString(), null);
		}
		for (JsonElement e : arr(seed, "carBrands")) brands.add(e.getAsJsonObject());
		for (JsonElement e : arr(seed, "promotions")) promotions.add(e.getAsJsonObject());
		for (JsonElement e : arr(seed, "cdkeys")) {
			cdkeys.put(e.getAsJsonObject().get("cdkey").getAsString().toUpperCase(), e.getAsJsonObject());
		}
		for (JsonElement e : arr(seed, "coupons")) {
			JsonObject c = e.getAsJsonObject();
			addCoupon(c.get("userId").getAsInt(), c, c.has("source") ? c.get("source").getAsString() : "SYSTEM_GIVE");
		}
		if (seed.has("version")) version = seed.getAsJsonObject("version");
		if (seed.has("inviteCoupon")) inviteCoupon = seed.getAsJsonObject("inviteCoupon");
	}

	private static JsonArray arr(JsonObject o, String k) {
		return o.has(k) ? o.getAsJsonArray(k) : new JsonArray();
	}

	private static void def(JsonObject o, String k, String v) {
		if (!o.has(k)) o.addProperty(k, v);
	}

	/** A copy of the record without its private ("_") fields. */
	static JsonObject view(JsonObject o) {
		JsonObject v = new JsonObject();
		for (Map.Entry<String, JsonElement> f : o.entrySet()) {
			if (!f.getKey().startsWith("_")) v.add(f.getKey(), f.getValue().deepCopy());
		}
		return v;
	}

	JsonObject userView(int userId) {
		JsonObject u = users.get(userId);
		return u == null ? null : view(u);
	}

	String name(int userId) {
		JsonObject u = users.get(userId);
		return u == null || !u.has("username") ? "" : u.get("username").getAsString();
	}

	static boolean hasCar(JsonObject u) {
		return u.has("car") && u.get("car").isJsonObject();
	}

	/** A new coupon for the user from a template {couponType, faceValue, quota, description, days}. */
	JsonObject addCoupon(int userId, JsonObject t, String source) {
		long now = System.currentTimeMillis();
		JsonObject c = new JsonObject();
		c.addProperty("couponId", next());
		c.addProperty("couponType", t.has("couponType") ? t.get("couponType").getAsString() : "COUPON_PRIVILEGE");
		c.addProperty("description", t.has("description") ? t.get("description").getAsString() : "");
		c.addProperty("faceValue", t.get("faceValue").getAsString());
		c.addProperty("quota", t.has("quota") ? t.get("quota").getAsString() : "0");
		c.addProperty("validTime", now);
		c.addProperty("invalidTime", now + (t.has("days") ? t.get("days").getAsLong() : 30) * 86400000L);
		c.addProperty("source", source);
		c.addProperty("_userId", userId);
		c.addProperty("_used", false);
		coupons.add(c);
		return c;
	}

	/** Adds an entry to the user's helper log (every push the server sends) and pushes it. */
	void log(int userId, String type, String content, Object expand) {
		if (!users.containsKey(userId)) return;
		JsonObject m = new JsonObject();
		m.addProperty("type", type);
		m.addProperty("content", content);
		m.addProperty("createTime", System.currentTimeMillis());
		m.addProperty("expand", expand == null ? "" : String.valueOf(expand));
		m.addProperty("_seq", next());
		List<JsonObject> l = helper.get(userId);
		if (l == null) helper.put(userId, l = new ArrayList<JsonObject>());
		l.add(m);
		push(userId, m);
	}

	/** The user's app now runs on this device (a device serves one user). */
	void device(int userId, String token) {
		if (token == null || token.isEmpty()) return;
		devices.values().remove(token);
		devices.put(userId, token);
	}

	/** The pushes waiting for the device, now taken. */
	JsonArray takePushes(String token) {
		JsonArray a = new JsonArray();
		List<JsonObject> l = pushes.remove(token);
		if (l != null) for (JsonObject b : l) a.add(b);
		return a;
	}

	/**
	 * Queues the push of a helper-log entry for the user's device, unless the user has switched pushes
	 * off. Its body is what the app's push service reads: title, text, custom (a chat message's content)
	 * and extra.extra, a JSON string with the type, expand and the fields of the event: the chat
	 * message, or the order with the other side of it (who, stars, gender, car, places, time).
	 */
	private void push(int userId, JsonObject entry) {
		String device = devices.get(userId);
		if (device == null || "CLOSE".equals(users.get(userId).get("pushSwitch").getAsString())) return;
		String type = entry.get("type").getAsString(), expand = entry.get("expand").getAsString(), custom = "";
		JsonObject extra = new JsonObject();
		extra.addProperty("type", type);
		extra.addProperty("expand", expand);
		if ("PRIVATE_MSG".equals(type) || "GROUP_MSG".equals(type)) {
			JsonObject g = "GROUP_MSG".equals(type) ? groups.get(Integer.parseInt(expand)) : null;
			List<JsonObject> l = msgs.get(g != null ? g.get("dialogId").getAsInt() : Integer.parseInt(expand));
			JsonObject msg = l.get(l.size() - 1);
			int sender = msg.get("userId").getAsInt();
			extra.addProperty("msgType", msg.get("msgType").getAsString());
			extra.addProperty("sender", sender);
			extra.addProperty("dialogId", msg.get("dialogId").getAsInt());
			extra.addProperty("createTime", msg.get("createTime").getAsLong());
			extra.addProperty("title", g != null ? g.get("gname").getAsString() : name(sender));
			if (g != null) extra.addProperty("driverId", g.get("driverId").getAsInt());
			custom = msg.get("content").getAsString();
		} else if (type.startsWith("ORDER_") && orders.containsKey(Integer.parseInt(expand))) {
			JsonObject o = orders.get(Integer.parseInt(expand));
			boolean toPassenger = o.get("passengerId").getAsInt() == userId;
			int other = toPassenger ? (o.has("driverId") ? o.get("driverId").getAsInt() : 0) : o.get("passengerId").getAsInt();
			extra.addProperty("orderId", o.get("orderId").getAsInt());
			for (String k : new String[] { "startName", "endName", "departureTime" }) extra.addProperty(k, o.get(k).getAsString());
			JsonObject u = users.get(other);
			if (u != null) {
				extra.addProperty("userId", other);
				extra.addProperty("username", name(other));
				extra.add("userStar", u.get(toPassenger ? "starAsDriver" : "starAsPassenger"));
				if (u.has("gender")) extra.add("gender", u.get("gender"));
				if (hasCar(u)) {
					JsonObject car = u.getAsJsonObject("car");
					extra.add("licence", car.get("licence"));
					if (car.has("carType")) extra.add("carTypeName", car.getAsJsonObject("carType").get("carTypeName"));
				}
			}
		}
		JsonObject body = new JsonObject(), ex = new JsonObject();
		ex.addProperty("extra", extra.toString());
		body.addProperty("msg_id", "m" + entry.get("_seq").getAsInt());
		body.addProperty("title", "拼车");
		body.addProperty("text", entry.get("content").getAsString());
		body.addProperty("custom", custom);
		body.add("extra", ex);
		List<JsonObject> q = pushes.get(device);
		if (q == null) pushes.put(device, q = new ArrayList<JsonObject>());
		q.add(body);
	}

	/** Page{total, pageCount, pageNumber, rows} of a list already in display order. */
	static JsonObject page(List<JsonObject> all, int rows, int page, int skip) {
		if (rows <= 0) rows = 10;
		if (page <= 0) page = 1;
		int total = Math.max(0, all.size() - skip);
		JsonArray r = new JsonArray();
		for (int i = skip + (page - 1) * rows; i < all.size() && i < skip + page * rows; i++) {
			r.add(view(all.get(i)));
		}
		JsonObject p = new JsonObject();
		p.addProperty("total", total);
		p.addProperty("pageCount", (total + rows - 1) / rows);
		p.addProperty("pageNumber", page);
		p.add("rows", r);
		return p;
	}

	/**
	 * Decrypts a point of the protocol (DESUtil.encryptPoint("lon,lat"), micro-degrees; DES/ECB/
	 * PKCS5Padding with the 8 ASCII characters of DESUtil.KEY, upper-case hex) to {lon, lat}, or
	 * null when it is missing or not readable.
	 */
	static int[] point(String hex) {
		if (hex == null || hex.isEmpty() || hex.length() % 2 != 0) return null;
		try {
			byte[] b = new byte[hex.length() / 2];
			for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
			Cipher c = Cipher.getInstance("DES/ECB/PKCS5Padding");
			c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(
					com.teltedor.util.DESUtil.KEY.getBytes(StandardCharsets.US_ASCII), "DES"));
			String[] s = new String(c.doFinal(b), StandardCharsets.UTF_8).trim().split(",");
			return new int[] { (int) Double.parseDouble(s[0].trim()), (int) Double.parseDouble(s[1].trim()) };
		} catch (Exception e) {
			return null;
		}
	}

	/** Great-circle distance in km between two points given in micro-degrees. */
	static double km(int lat1, int lon1, int lat2, int lon2) {
		double p1 = Math.toRadians(lat1 / 1e6), p2 = Math.toRadians(lat2 / 1e6);
		double dp = p2 - p1, dl = Math.toRadians((lon2 - lon1) / 1e6);
		double a = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
		return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	static double km(JsonObject a, String pa, JsonObject b, String pb) {
		return km(a.get(pa + "Lat").getAsInt(), a.get(pa + "Lon").getAsInt(), b.get(pb + "Lat").getAsInt(),
				b.get(pb + "Lon").getAsInt());
	}

	static double round1(double d) {
		return Math.round(d * 10) / 10.0;
	}
}
