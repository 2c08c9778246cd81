/*
 * Stand-in for the app's server (the real server is not to be had): the endpoints of the
 * replacement server. Each call does the work it implies on the in-memory Store: orders move
 * NEW → WAIT_PAYMENT → PAID → ONBOARD → COMPLETE (or CANCEL), coupons are consumed, coins and gold
 * are deducted, messages are kept per dialog and group, comments set stars, and every event a push
 * would announce goes to the helper log (pushMsg). Parameter and field names are the client's.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.TreeMap;

class Api {

	/** An answer with success=false. */
	static class Fail extends RuntimeException {
		final String type;

		Fail(String type, String msg) {
			super(msg);
			this.type = type;
		}
	}

	/** Distance within which two start points or two end points count as the same way (km). */
	static final double MATCH_KM = 5;
	/** Radius of the "near" searches (km). */
	static final double NEAR_KM = 20;
	/** How long a passenger has to pay an accepted order. */
	static final long PAY_WINDOW = 15 * 60 * 1000L;
	static final long DEFAULT_UNIT_PRICE = 150;

	private final Store st;

	Api(Store st) {
		this.st = st;
	}

	/** Answers the call: the "data" of a successful envelope (null for none), or throws Fail. */
	Object call(PcbServer.Req r) {
		// Expiry is checked only here. An unpaid order therefore turns CANCEL on the first call
		// from any user after its 900000 ms window, not at the moment the window ends.
		expireUnpaid();
		switch (r.path) {
		// ---- user ----
		case "/user/login.do": return login(r);
		case "/push/fetch.do": return st.takePushes(r.need("deviceToken"));
		case "/logged/user/updateUser.do": return updateUser(r);
		case "/logged/user/getUserCoin.do": return String.valueOf(r.user.get("_coins").getAsInt());
		case "/logged/user/getUserCoinAndGold.do": {
			JsonObject o = new JsonObject();
			o.addProperty("coin", r.user.get("_coins").getAsInt());
			o.addProperty("gold", r.user.get("_gold").getAsDouble());
			return o;
		}
		case "/logged/user/addCar.do": return addCar(r);
		case "/logged/user/uploadPosition.do": {
			if (!position(r, "currPoints")) throw new Fail("LACK_PARAM", "缺少位置");
			return "上传成功";
		}
		case "/logged/scd/updateWorkSwitch.do": {
			String w = r.need("workSwitch");
			if (!"OPEN".equals(w) && !"CLOSE".equals(w)) throw new Fail("PARAM_TYPE_ERROR", "参数错误");
			r.user.addProperty("workSwitch", w);
			return "OPEN".equals(w) ? "出车成功" : "收车成功";
		}
		case "/logged/upload/allUpload.do": {
			byte[] img = r.files.isEmpty() ? null : r.files.values().iterator().next();
			if (img == null || img.length == 0) throw new Fail("LACK_PARAM", "没有上传文件");
			st.photos.put(uid(r), img);
			return "/icon/headImage/" + uid(r) + ".png";
		}
		case "/car/getCarBrands.do": return carBrands();
		case "/version/checkUpdate.do": return st.version;
		case "/msg/getActivities.do": return activity(r);
		// ---- orders ----
		case "/logged/order/bookDriver.do": return bookDriver(r);
		case "/logged/order/acceptOrder.do": return acceptOrder(r);
		case "/logged/order/payOrder.do": return payOrder(r);
		case "/logged/order/confirmOnboard.do": return confirmOnboard(r);
		case "/logged/order/complete.do": return complete(r);
		case "/logged/order/cancelOrder.do": return cancel(r);
		case "/logged/order/getOrderByOrderId.do": {
			position(r, "currPoints");
			return orderView(order(r));
		}
		case "/logged/order/getOrderList.do": return orderList(r);
		case "/logged/order/getNewOrder.do": return newOrders(r);
		case "/logged/order/getShunLuRen4Driver.do": return Store.page(shunLu(r), r.i("rows", 10), r.i("page", 1), 0);
		case "/logged/order/getShunLuRenCounts.do": return String.valueOf(shunLu(r).size());
		case "/order/getNears4Driver.do": return nearOrders(r);
		case "/logged/comment/submitCommentFromOrder.do": return comment(r);
		// ---- routes ----
		case "/logged/commonLine/getCommonLine.do": {
			JsonObject l = lineOf(uid(r));
			return l == null ? null : Store.view(l);
		}
		case "/logged/commonLine/editCommonLine.do": return editLine(r);
		case "/commonLine/getNears.do": return nearDrivers(r);
		case "/logged/tempLine/releaseTempLine.do": return releaseTempLine(r);
		// ---- coupons ----
		case "/logged/coupon/getMyCoupons.do": {
			List<JsonObject> l = new ArrayList<JsonObject>();
			long now = System.currentTimeMillis();
			for (JsonObject c : st.coupons) {
				if (c.get("_userId").getAsInt() == uid(r) && !c.get("_used").getAsBoolean()
						&& c.get("invalidTime").getAsLong() > now) l.add(0, c);
			}
			return Store.page(l, r.i("rows", 10), r.i("page", 1), 0);
		}
		case "/logged/coupon/coin2Coupon.do": return coin2Coupon(r);
		case "/logged/cdkey/exchangeCdkey.do": return exchangeCdkey(r);
		// ---- messages ----
		case "/logged/privateMsg/send.do": return sendPrivate(r);
		case "/logged/privateMsg/getPrivateMsgs.do": {
			JsonObject d = dialog(r, false);
			return d == null ? Store.page(new ArrayList<JsonObject>(), 10, 1, 0) : msgPage(r, d.get("dialogId").getAsInt());
		}
		case "/logged/groupMsg/send.do": return sendGroup(r);
		case "/logged/groupMsg/gets.do": return msgPage(r, group(r, false).get("dialogId").getAsInt());
		case "/logged/groupMsg/getGroupInfo.do": {
			JsonObject g = group(r, false), v = Store.view(g);
			v.addProperty("notify", !contains(g.getAsJsonArray("_mute"), uid(r)));
			return v;
		}
		case "/logged/groupMsg/editGroupName.do": {
			JsonObject g = group(r, true);
			String name = r.need("name");
			g.addProperty("gname", name);
			return "修改成功";
		}
		case "/logged/groupMsg/setNotify.do": {
			JsonObject g = group(r, false);
			remove(g.getAsJsonArray("_mute"), uid(r));
			if (!Boolean.parseBoolean(r.need("notify"))) g.getAsJsonArray("_mute").add(uid(r));
			return "设置成功";
		}
		case "/logged/groupMsg/quitGroup.do": {
			JsonObject g = group(r, false);
			// When the driver quits, the group and its messages are dropped; a passenger who quits
			// is only taken off the list.
			if (g.get("driverId").getAsInt() == uid(r)) {
				st.groups.remove(uid(r));
				st.msgs.remove(g.get("dialogId").getAsInt());
				return "已解散该群";
			}
			remove(g.getAsJsonArray("passengers"), uid(r));
			return "已退出该群";
		}
		case "/logged/pushMsg/getMessages.do": {
			List<JsonObject> l = new ArrayList<JsonObject>(helperLog(uid(r)));
			Collections.reverse(l);
			if (!l.isEmpty()) st.lastRead.put(uid(r) + ":H", l.get(0).get("_seq").getAsInt());
			return Store.page(l, r.i("rows", 10), r.i("page", 1), 0);
		}
		case "/logged/pushMsg/getMessageList.do": return messageList(r);
		default: throw new Fail("NOT_FOUND", "接口不存在");
		}
	}

	private static int uid(PcbServer.Req r) {
		return r.user.get("userId").getAsInt();
	}

	// ------------------------------------------------------------------ user

	private Object login(PcbServer.Req r) {
		String tel = r.need("tel"), pwd = r.need("password");
		for (JsonObject u : st.users.values()) {
			if (tel.equals(u.get("tel").getAsString())) {
				if (!pwd.equals(u.get("_password").getAsString())) throw new Fail("PASSWORD_ERROR", "密码错误");
				int id = u.get("userId").getAsInt();
				byte[] b = new byte[16];
				new java.security.SecureRandom().nextBytes(b);
				StringBuilder token = new StringBuilder();
				for (byte x : b) token.append(String.format("%02x", x));
				// Which of the user's tokens the removeIf below drops depends on device. It drops
				// the tokens recorded with another deviceKey. Because of the && order, only those
				// dropped tokens go into replaced. Tokens of the same device stay valid, and a
				// missing cookie matches only tokens stored with no device.
				String device = r.cookies.get("deviceKey");
				// a login on another device ends the user's sessions there (OTHER_DEVICE_LOGGED)
				st.sessions.entrySet().removeIf(s -> s.getValue() == id
						&& !java.util.Objects.equals(device, st.sessionDevices.get(s.getKey())) && st.replaced.add(s.getKey()));
				st.sessions.put(token.toString(), id);
				st.sessionDevices.put(token.toString(), device);
				st.device(id, r.cookies.get("deviceToken"));
				r.setCookie = "signCiphertext=" + token + "; Path=/";
				return Store.view(u);
			}
		}
		throw new Fail("USER_NOT_EXIST", "该手机号未注册");
	}

	/** Profile fields (username, gender, ageStr, residence), pushSwitch and the payment password. */
	private Object updateUser(PcbServer.Req r) {
		JsonObject u = r.user;
		for (String k : new String[] { "username", "gender", "ageStr", "residence" }) {
			if (r.has(k)) u.addProperty(k, r.s(k));
		}
		if (r.has("pushSwitch")) {
			String p = r.s("pushSwitch");
			if (!"OPEN".equals(p) && !"CLOSE".equals(p)) throw new Fail("PARAM_TYPE_ERROR", "参数错误");
			u.addProperty("pushSwitch", p);
		}
		if (r.has("payPwd")) {
			String p = r.s("payPwd");
			if (!p.matches("\\d{6}")) throw new Fail("PARAM_TYPE_ERROR", "支付密码须为6位数字");
			u.addProperty("_payPwd", p);
			u.addProperty("payPwdSet", true);
		}
		return "修改成功";
	}

	/** carBrandName (one of the brands), licence → the User with its car. */
	private Object addCar(PcbServer.Req r) {
		String brand = r.need("carBrandName"), licence = r.need("licence").trim().toUpperCase();
		JsonObject b = null;
		for (JsonObject x : st.brands) if (x.get("carBrandName").getAsString().equals(brand)) b = x;
		if (b == null) throw new Fail("PARAM_TYPE_ERROR", "没有该品牌");
		// After trimming and upper-casing, a plate must be one CJK character, then a letter, then
		// five or six letters or digits. For example, 京a12345 becomes 京A12345 and passes.
		if (!licence.matches("[\\u4e00-\\u9fa5][A-Z][A-Z0-9]{5,6}")) throw new Fail("PARAM_TYPE_ERROR", "车牌号格式不正确");
		JsonObject type = new JsonObject(), car = new JsonObject();
		type.addProperty("carTypeName", brand);
		type.addProperty("unitPrice", b.has("unitPrice") ? b.get("unitPrice").getAsLong() : DEFAULT_UNIT_PRICE);
		car.add("carType", type);
		car.addProperty("licence", licence);
		r.user.add("car", car);
		st.log(uid(r), "CAR_VERIFICATION", "您的车辆" + licence + "已通过审核", "");
		return Store.view(r.user);
	}

	/** The brands by initial, each initial preceded by a one-letter title row. */
	private Object carBrands() {
		TreeMap<String, List<String>> byInitial = new TreeMap<String, List<String>>();
		for (JsonObject b : st.brands) {
			String i = b.get("initial").getAsString();
			if (!byInitial.containsKey(i)) byInitial.put(i, new ArrayList<String>());
			byInitial.get(i).add(b.get("carBrandName").getAsString());
		}
		JsonArray a = new JsonArray();
		for (String i : byInitial.keySet()) {
			a.add(brandRow(i));
			for (String n : byInitial.get(i)) a.add(brandRow(n));
		}
		return a;
	}

	private static JsonObject brandRow(String name) {
		JsonObject o = new JsonObject();
		o.addProperty("carBrandName", name);
		return o;
	}

	/** The city's promotion, or none; a logged-in user finds it once in the helper log. */
	private Object activity(PcbServer.Req r) {
		String city = r.need("cityId");
		for (JsonObject p : st.promotions) {
			if (p.get("cityId").getAsString().equals(city)) {
				if (r.user != null) {
					boolean seen = false;
					for (JsonObject m : helperLog(uid(r))) {
						seen |= "ACTIVITY".equals(m.get("type").getAsString())
								&& p.get("url").getAsString().equals(m.get("expand").getAsString());
					}
					if (!seen) st.log(uid(r), "ACTIVITY", p.get("title").getAsString() + "：" + p.get("brief").getAsString(), p.get("url").getAsString());
				}
				return Store.view(p);
			}
		}
		return null;
	}

	/** Keeps the caller's position from a point parameter; false when there is none. */
	private boolean position(PcbServer.Req r, String param) {
		int[] p = Store.point(r.s(param));
		if (p == null || r.user == null) return false;
		r.user.addProperty("_lon", p[0]);
		r.user.addProperty("_lat", p[1]);
		return true;
	}

	// ------------------------------------------------------------------ orders

	private JsonObject order(PcbServer.Req r) {
		JsonObject o = st.orders.get(r.i("orderId", -1));
		if (o == null) throw new Fail("ORDER_NOT_EXIST", "订单不存在");
		return o;
	}

	private static String state(JsonObject o) {
		return o.get("state").getAsString();
	}

	private static boolean isDriverOf(JsonObject o, int uid) {
		return o.has("driverId") && !o.get("driverId").isJsonNull() && o.get("driverId").getAsInt() == uid;
	}

	private static int driverOf(JsonObject o) {
		return o.has("driverId") && !o.get("driverId").isJsonNull() ? o.get("driverId").getAsInt() : 0;
	}

	/** OrderBook: the order with its passenger and driver. */
	private JsonObject orderView(JsonObject o) {
		JsonObject v = Store.view(o);
		v.add("passenger", st.userView(o.get("passengerId").getAsInt()));
		if (driverOf(o) > 0) v.add("driver", st.userView(driverOf(o)));
		return v;
	}

	private void setState(JsonObject o, String state) {
		o.addProperty("state", state);
	}

	/** An accepted order not paid within its window is cancelled. */
	private void expireUnpaid() {
		long now = System.currentTimeMillis();
		for (JsonObject o : st.orders.values()) {
			if ("WAIT_PAYMENT".equals(state(o)) && o.get("endTimeOfWaitPayment").getAsLong() < now) {
				setState(o, "CANCEL");
				String text = "订单" + o.get("orderId").getAsInt() + "超时未支付，已自动取消";
				st.log(o.get("passengerId").getAsInt(), "ORDER_CANCEL", text, o.get("orderId").getAsInt());
				st.log(driverOf(o), "ORDER_CANCEL", text, o.get("orderId").getAsInt());
			}
		}
	}

	private Object bookDriver(PcbServer.Req r) {
		int[] s = Store.point(r.s("startPoints")), e = Store.point(r.s("endPoints"));
		if (s == null || !r.has("startName")) throw new Fail("LACK_PARAM", "请选择出发地");
		if (e == null || !r.has("endName")) throw new Fail("LACK_PARAM", "请选择目的地");
		String dt = r.need("departureTime");
		if (!dt.matches("\\d{12}")) throw new Fail("PARAM_TYPE_ERROR", "出发时间格式错误");
		JsonObject o = new JsonObject();
		int id = st.next();
		o.addProperty("orderId", id);
		o.addProperty("passengerId", uid(r));
		o.addProperty("state", "NEW");
		o.addProperty("startName", r.s("startName"));
		o.addProperty("startCityId", r.i("startCityId", 0));
		o.addProperty("startLat", s[1]);
		o.addProperty("startLon", s[0]);
		o.addProperty("endName", r.s("endName"));
		o.addProperty("endCityId", r.i("endCityId", 0));
		o.addProperty("endLat", e[1]);
		o.addProperty("endLon", e[0]);
		o.addProperty("departureTime", Long.parseLong(dt));
		double journey = r.d("journey", 0);
		// A positive journey from the client is kept as given. Otherwise the journey is the
		// Store.km start–end distance passed through Store.round1.
		o.addProperty("journey", journey > 0 ? journey : Store.round1(Store.km(o, "start", o, "end")));
		o.addProperty("note", r.has("note") ? r.s("note") : "");
		o.addProperty("orderPrice", 0);
		o.addProperty("endTimeOfWaitPayment", 0);
		o.addProperty("drvCommentedPsg", false);
		o.addProperty("psgCommentedDrv", false);
		o.addProperty("_createTime", System.currentTimeMillis());
		st.orders.put(id, o);
		String text = "新订单：" + o.get("startName").getAsString() + " → " + o.get("endName").getAsString();
		for (JsonObject d : st.users.values()) {
			int did = d.get("userId").getAsInt();
			if (did == uid(r) || !Store.hasCar(d)) continue;
			JsonObject l = lineOf(did), t = st.tempLines.get(did);
			// A driver whose common line and temporary line both match gets only the ORDER_NEW
			// entry.
			if (l != null && matches(o, l)) st.log(did, "ORDER_NEW", text, id);
			else if (t != null && matchesTemp(o, t)) st.log(did, "ORDER_MATCH_TEMP_LINE", text, id);
		}
		return String.valueOf(id);
	}

	private static boolean matches(JsonObject order, JsonObject line) {
		return line.has("startLat") && line.has("endLat") && Store.km(order, "start", line, "start") <= MATCH_KM
				&& Store.km(order, "end", line, "end") <= MATCH_KM;
	}

	private static boolean matchesTemp(JsonObject order, JsonObject temp) {
		return Store.km(order, "start", temp, "center") <= MATCH_KM && Store.km(order, "end", temp, "end") <= MATCH_KM;
	}

	/** orderId (a NEW order) or lineId (a passenger's common line: a new order) → the orderId. */
	private Object acceptOrder(PcbServer.Req r) {
		if (!Store.hasCar(r.user)) throw new Fail("NO_CAR", "请先添加车辆");
		position(r, "currPoints");
		JsonObject o;
		if (r.has("lineId")) {
			JsonObject l = st.lines.get(r.i("lineId", -1));
			if (l == null) throw new Fail("LINE_NOT_EXIST", "路线不存在");
			int pid = l.get("_userId").getAsInt();
			if (pid == uid(r)) throw new Fail("PARAM_TYPE_ERROR", "不能接自己的订单");
			o = new JsonObject();
			o.addProperty("orderId", st.next());
			o.addProperty("passengerId", pid);
			for (String k : new String[] { "startName", "startCityId", "startLat", "startLon", "endName", "endCityId", "endLat", "endLon" }) {
				o.add(k, l.get(k));
			}
			o.addProperty("departureTime", nextDeparture(l.get("onDutyTime").getAsInt()));
			// Line journeys are stored in metres, so 12000 becomes 12 km. A line whose journey is
			// 0 falls back to the start–end distance.
			double m = l.get("journey").getAsDouble();
			o.addProperty("journey", Store.round1(m > 0 ? m / 1000 : Store.km(o, "start", o, "end")));
			o.addProperty("note", "");
			o.addProperty("state", "NEW");
			o.addProperty("drvCommentedPsg", false);
			o.addProperty("psgCommentedDrv", false);
			o.addProperty("_createTime", System.currentTimeMillis());
			st.orders.put(o.get("orderId").getAsInt(), o);
		} else {
			o = order(r);
			if (o.get("passengerId").getAsInt() == uid(r)) throw new Fail("PARAM_TYPE_ERROR", "不能接自己的订单");
			if (!"NEW".equals(state(o)) || driverOf(o) > 0) {
				throw new Fail("ORDER_BE_ACCEPTED", "CANCEL".equals(state(o)) ? "订单已取消" : "订单已经被其他司机抢了");
			}
		}
		int id = o.get("orderId").getAsInt(), pid = o.get("passengerId").getAsInt();
		long unit = r.user.getAsJsonObject("car").has("carType")
				? r.user.getAsJsonObject("car").getAsJsonObject("carType").get("unitPrice").getAsLong() : DEFAULT_UNIT_PRICE;
		o.addProperty("driverId", uid(r));
		// The price is round(journey × unit) / 100, with the journey first passed through
		// Store.round1. At the default unit of 150, a trip that Store.round1 gives as 10 costs
		// 1500 / 100 = 15.0.
		o.addProperty("orderPrice", Math.round(Store.round1(o.get("journey").getAsDouble()) * unit) / 100.0);
		o.addProperty("endTimeOfWaitPayment", System.currentTimeMillis() + PAY_WINDOW);
		setState(o, "WAIT_PAYMENT");
		JsonObject g = groupOf(uid(r));
		if (!contains(g.getAsJsonArray("passengers"), pid)) g.getAsJsonArray("passengers").add(pid);
		st.log(pid, "ORDER_WAIT_PAYMENT", st.name(uid(r)) + "已接单，请在15分钟内付款", id);
		return String.valueOf(id);
	}

	/** yyyyMMddHHmm of the next time of day hhmm (07:30 when unset). */
	private static long nextDeparture(int hhmm) {
		if (hhmm < 0) hhmm = 730;
		Calendar c = Calendar.getInstance();
		Calendar now = (Calendar) c.clone();
		c.set(Calendar.HOUR_OF_DAY, hhmm / 100);
		c.set(Calendar.MINUTE, hhmm % 100);
		// c keeps the current seconds, so a time in the current minute counts as today. An earlier
		// time moves to tomorrow: 730 asked at 08:00 gives tomorrow at 07:30.
		if (c.before(now)) c.add(Calendar.DAY_OF_MONTH, 1);
		return Long.parseLong(new SimpleDateFormat("yyyyMMddHHmm").format(c.getTime()));
	}

	/**
	 * Pays an accepted order: the coupon (if any) lowers the price; USER_GOLD checks the payment
	 * password and the balance and pays at once (data = orderId); ALIPAY answers
	 * "<alipay order number>,<amount in fen>".
	 */
	private Object payOrder(PcbServer.Req r) {
		JsonObject o = order(r);
		if (o.get("passengerId").getAsInt() != uid(r)) throw new Fail("NO_PERMISSION", "不是您的订单");
		if (!"WAIT_PAYMENT".equals(state(o))) throw new Fail("ORDER_STATE_ERROR", "CANCEL".equals(state(o)) ? "订单已过期" : "订单不是待支付状态");
		position(r, "currPoints");
		double price = o.get("orderPrice").getAsDouble(), actual = price;
		JsonObject coupon = null;
		if (r.has("couponId") && !r.s("couponId").isEmpty()) {
			for (JsonObject c : st.coupons) {
				if (c.get("couponId").getAsString().equals(r.s("couponId")) && c.get("_userId").getAsInt() == uid(r)) coupon = c;
			}
			if (coupon == null || coupon.get("_used").getAsBoolean() || coupon.get("invalidTime").getAsLong() < System.currentTimeMillis()) {
				throw new Fail("COUPON_INVALID", "优惠券不可用");
			}
			double face = Double.parseDouble(coupon.get("faceValue").getAsString());
			if ("COUPON_UNIVERSAL".equals(coupon.get("couponType").getAsString())) {
				// With a universal coupon, the part of the price up to quota costs faceValue and
				// the rest is paid in full. For example, price 30, quota 20 and face 5 pays 10 + 5
				// = 15.
				double over = price - Double.parseDouble(coupon.get("quota").getAsString());
				actual = over > 0 ? over + face : face;
			} else {
				// Other coupons subtract faceValue, never going below 0: price 12 with face 5 pays
				// 7.
				actual = Math.max(0, price - face);
			}
		}
		actual = Math.round(actual * 100) / 100.0;
		o.addProperty("_trueName", r.s("trueName"));
		o.addProperty("_idcard", r.s("idcard"));
		o.addProperty("_couponId", coupon == null ? 0 : coupon.get("couponId").getAsInt());
		o.addProperty("_pay", actual);
		String payType = r.need("payType");
		// When a coupon brings the amount to 0, the order is settled at once whatever payType
		// says, and the payment password is not asked for.
		if ("USER_GOLD".equals(payType) || actual == 0) {
			if (actual > 0) {
				if (!r.user.has("_payPwd")) throw new Fail("PAY_PWD_NOT_SET", "请先设置支付密码");
				if (!r.user.get("_payPwd").getAsString().equals(r.s("payPwd"))) throw new Fail("PAY_PWD_ERROR", "支付密码错误");
				double gold = r.user.get("_gold").getAsDouble();
				if (gold < actual) throw new Fail("GOLD_NOT_ENOUGH", "余额不足");
				r.user.addProperty("_gold", Math.round((gold - actual) * 100) / 100.0);
			}
			paid(o);
			return String.valueOf(o.get("orderId").getAsInt());
		}
		if (!"ALIPAY".equals(payType)) throw new Fail("PARAM_TYPE_ERROR", "支付方式错误");
		String no = "PCB" + o.get("orderId").getAsInt() + "T" + System.currentTimeMillis();
		// The amount is round(actual × 100), so paying 15.5 on order 42 answers
		// PCB42T<millis>,1550.
		return no + "," + Math.round(actual * 100);
	}

	private void paid(JsonObject o) {
		int cid = o.get("_couponId").getAsInt();
		for (JsonObject c : st.coupons) if (c.get("couponId").getAsInt() == cid) c.addProperty("_used", true);
		o.addProperty("actualPrice", String.valueOf(o.get("_pay").getAsDouble()));
		setState(o, "PAID");
		st.log(driverOf(o), "ORDER_PAID", "乘客" + st.name(o.get("passengerId").getAsInt()) + "已付款，请按时接乘客上车", o.get("orderId").getAsInt());
	}

	private Object confirmOnboard(PcbServer.Req r) {
		JsonObject o = order(r);
		if (!isDriverOf(o, uid(r))) throw new Fail("NO_PERMISSION", "不是您的订单");
		position(r, "currPoints");
		if (!"PAID".equals(state(o))) throw new Fail("ORDER_STATE_ERROR", "乘客尚未付款");
		setState(o, "ONBOARD");
		return null;
	}

	/** The driver completes an ONBOARD order, the passenger a PAID or ONBOARD one; the driver is paid. */
	private Object complete(PcbServer.Req r) {
		JsonObject o = order(r);
		boolean driver = isDriverOf(o, uid(r));
		if (!driver && o.get("passengerId").getAsInt() != uid(r)) throw new Fail("NO_PERMISSION", "不是您的订单");
		position(r, "currPoints");
		String s = state(o);
		if ("COMPLETE".equals(s)) return null;
		if (!"ONBOARD".equals(s) && !(!driver && "PAID".equals(s))) throw new Fail("ORDER_STATE_ERROR", "订单当前不能完成");
		setState(o, "COMPLETE");
		JsonObject d = st.users.get(driverOf(o));
		// The driver is credited what the passenger actually paid (_pay), rounded to two decimals.
		d.addProperty("_gold", Math.round((d.get("_gold").getAsDouble() + o.get("_pay").getAsDouble()) * 100) / 100.0);
		int id = o.get("orderId").getAsInt();
		st.log(o.get("passengerId").getAsInt(), "ORDER_COMPLETE", "订单已完成，请为司机评价", id);
		st.log(driverOf(o), "ORDER_COMPLETE", "订单已完成，请为乘客评价", id);
		return null;
	}

	/** The passenger cancels a NEW or WAIT_PAYMENT order, the driver a WAIT_PAYMENT or PAID one; paid money and coupon go back. */
	private Object cancel(PcbServer.Req r) {
		JsonObject o = order(r);
		boolean driver = isDriverOf(o, uid(r));
		int pid = o.get("passengerId").getAsInt();
		if (!driver && pid != uid(r)) throw new Fail("NO_PERMISSION", "不是您的订单");
		position(r, "currPoints");
		String s = state(o);
		if ("CANCEL".equals(s)) return null;
		if (driver ? !"WAIT_PAYMENT".equals(s) && !"PAID".equals(s) : !"NEW".equals(s) && !"WAIT_PAYMENT".equals(s)) {
			throw new Fail("ORDER_STATE_ERROR", "订单当前不能取消");
		}
		// Only a PAID order gives money back. A WAIT_PAYMENT order has nothing to return, because
		// paid() alone marks the coupon used.
		if ("PAID".equals(s)) {
			JsonObject p = st.users.get(pid);
			p.addProperty("_gold", Math.round((p.get("_gold").getAsDouble() + o.get("_pay").getAsDouble()) * 100) / 100.0);
			int cid = o.get("_couponId").getAsInt();
			for (JsonObject c : st.coupons) if (c.get("couponId").getAsInt() == cid) c.addProperty("_used", false);
		}
		setState(o, "CANCEL");
		int id = o.get("orderId").getAsInt();
		if (driver) st.log(pid, "ORDER_CANCEL", "司机" + st.name(uid(r)) + "取消了订单", id);
		else if (driverOf(o) > 0) st.log(driverOf(o), "ORDER_CANCEL", "乘客" + st.name(pid) + "取消了订单", id);
		return null;
	}

	/**
	 * The caller's orders as passenger or driver, newest first; stateStr COMPLETE or NOTCOMPLETE.
	 * Cancelled orders are not listed: the list has no label for them and its detail screens need a driver.
	 */
	private Object orderList(PcbServer.Req r) {
		String f = r.s("stateStr");
		List<JsonObject> l = new ArrayList<JsonObject>();
		for (JsonObject o : st.orders.values()) {
			// && binds before ||, so this skips the orders the caller is neither passenger nor
			// driver of, and also every cancelled order.
			if (o.get("passengerId").getAsInt() != uid(r) && !isDriverOf(o, uid(r)) || "CANCEL".equals(state(o))) continue;
			boolean done = "COMPLETE".equals(state(o));
			if ("COMPLETE".equals(f) && !done || "NOTCOMPLETE".equals(f) && done) continue;
			l.add(0, orderView(o));
		}
		return Store.page(l, r.i("rows", 10), r.i("page", 1), 0);
	}

	/** OrderAndLine of an order. */
	private JsonObject row(JsonObject o) {
		JsonObject p = st.users.get(o.get("passengerId").getAsInt()), v = new JsonObject();
		v.addProperty("type", "ORDER");
		v.addProperty("lineAndOrderId", o.get("orderId").getAsInt());
		v.addProperty("userId", p.get("userId").getAsInt());
		v.addProperty("userName", st.name(p.get("userId").getAsInt()));
		v.add("starAsPassenger", p.get("starAsPassenger"));
		v.add("tel", p.get("tel"));
		for (String k : new String[] { "startName", "endName", "journey", "note" }) v.add(k, o.get(k));
		v.add("dTime", o.get("departureTime"));
		return v;
	}

	/** OrderAndLine of a passenger's common line. */
	private JsonObject lineRow(JsonObject l) {
		JsonObject p = st.users.get(l.get("_userId").getAsInt()), v = new JsonObject();
		v.addProperty("type", "COMMONLINE");
		v.addProperty("lineAndOrderId", l.get("lineId").getAsInt());
		v.addProperty("userId", p.get("userId").getAsInt());
		v.addProperty("userName", st.name(p.get("userId").getAsInt()));
		v.add("starAsPassenger", p.get("starAsPassenger"));
		v.add("tel", p.get("tel"));
		v.add("startName", l.get("startName"));
		v.add("endName", l.get("endName"));
		v.addProperty("journey", Store.round1(l.get("journey").getAsDouble() / 1000));
		v.addProperty("note", "");
		v.addProperty("dTime", l.get("onDutyTime").getAsInt() < 0 ? 730 : l.get("onDutyTime").getAsInt());
		return v;
	}

	/** NEW orders of others: type=ALL (or none) all of them, newest first; ON_OFF_WORK_ORDER those on the driver's common line. */
	private Object newOrders(PcbServer.Req r) {
		boolean onLine = "ON_OFF_WORK_ORDER".equals(r.s("type"));
		JsonObject line = lineOf(uid(r));
		List<JsonObject> l = new ArrayList<JsonObject>();
		for (JsonObject o : st.orders.values()) {
			if (!"NEW".equals(state(o)) || o.get("passengerId").getAsInt() == uid(r)) continue;
			if (onLine && (line == null || !matches(o, line))) continue;
			l.add(0, row(o));
		}
		return Store.page(l, r.i("rows", 10), r.i("page", 1), 0);
	}

	/** Passengers whose common line runs along the driver's common line. */
	private List<JsonObject> shunLu(PcbServer.Req r) {
		JsonObject mine = lineOf(uid(r));
		List<JsonObject> l = new ArrayList<JsonObject>();
		if (mine == null || !mine.has("startLat") || !mine.has("endLat")) return l;
		for (JsonObject x : st.lines.values()) {
			int owner = x.get("_userId").getAsInt();
			if (owner == uid(r) || Store.hasCar(st.users.get(owner)) || !x.has("startLat") || !x.has("endLat")) continue;
			if (Store.km(x, "start", mine, "start") <= MATCH_KM && Store.km(x, "end", mine, "end") <= MATCH_KM) l.add(lineRow(x));
		}
		return l;
	}

	/** NEW orders and passengers' common lines starting near centerPoints (or plain centerLat/centerLon), nearest first. */
	private Object nearOrders(PcbServer.Req r) {
		int[] c = Store.point(r.s("centerPoints"));
		if (c == null && r.has("centerLat")) c = new int[] { r.i("centerLon", 0), r.i("centerLat", 0) };
		if (c == null) throw new Fail("LACK_PARAM", "缺少位置");
		int me = r.user == null ? 0 : uid(r);
		final List<Object[]> found = new ArrayList<Object[]>();
		for (JsonObject o : st.orders.values()) {
			if (!"NEW".equals(state(o)) || o.get("passengerId").getAsInt() == me) continue;
			double d = Store.km(c[1], c[0], o.get("startLat").getAsInt(), o.get("startLon").getAsInt());
			if (d <= NEAR_KM) found.add(new Object[] { d, row(o) });
		}
		for (JsonObject x : st.lines.values()) {
			int owner = x.get("_userId").getAsInt();
			if (owner == me || Store.hasCar(st.users.get(owner)) || !x.has("startLat") || !x.has("endLat")) continue;
			double d = Store.km(c[1], c[0], x.get("startLat").getAsInt(), x.get("startLon").getAsInt());
			if (d <= NEAR_KM) found.add(new Object[] { d, lineRow(x) });
		}
		Collections.sort(found, new Comparator<Object[]>() {
			public int compare(Object[] a, Object[] b) {
				return Double.compare((Double) a[0], (Double) b[0]);
			}
		});
		List<JsonObject> l = new ArrayList<JsonObject>();
		for (Object[] f : found) l.add((JsonObject) f[1]);
		return Store.page(l, r.i("rows", 10), r.i("page", 1), 0);
	}

	/** Drivers (with a car and a known position, special-car drivers only on duty) near centerPoints. */
	private Object nearDrivers(PcbServer.Req r) {
		int[] c = Store.point(r.s("centerPoints"));
		if (c == null) throw new Fail("LACK_PARAM", "缺少位置");
		JsonArray a = new JsonArray();
		for (JsonObject u : st.users.values()) {
			if (r.user != null && u == r.user || !Store.hasCar(u) || !u.has("_lat")) continue;
			if (u.get("specialCarDriver").getAsBoolean() && !"OPEN".equals(u.get("workSwitch").getAsString())) continue;
			if (Store.km(c[1], c[0], u.get("_lat").getAsInt(), u.get("_lon").getAsInt()) > NEAR_KM) continue;
			JsonObject p = new JsonObject();
			p.add("pointLat", u.get("_lat"));
			p.add("pointLon", u.get("_lon"));
			p.addProperty("username", st.name(u.get("userId").getAsInt()));
			a.add(p);
		}
		return a;
	}

	/** orderId, commentStar 1-5: marks the caller's comment and sets the other party's star. */
	private Object comment(PcbServer.Req r) {
		JsonObject o = order(r);
		int star = r.i("commentStar", 0);
		if (star < 1 || star > 5) throw new Fail("PARAM_TYPE_ERROR", "请选择评分");
		if (!"COMPLETE".equals(state(o))) throw new Fail("ORDER_STATE_ERROR", "订单未完成");
		boolean driver = isDriverOf(o, uid(r));
		if (!driver && o.get("passengerId").getAsInt() != uid(r)) throw new Fail("NO_PERMISSION", "不是您的订单");
		String flag = driver ? "drvCommentedPsg" : "psgCommentedDrv";
		if (o.get(flag).getAsBoolean()) throw new Fail("COMMENTED", "您已评价过该订单");
		o.addProperty(flag, true);
		JsonObject other = st.users.get(driver ? o.get("passengerId").getAsInt() : driverOf(o));
		String field = driver ? "starAsPassenger" : "starAsDriver", count = driver ? "_passengerComments" : "_driverComments";
		int n = other.has(count) ? other.get(count).getAsInt() : 0;
		// The star is a running mean over the n earlier comments. A 4.0 star over 2 comments plus
		// a new 1 gives (8 + 1) / 3 = 3.0 before Store.round1.
		double s = n == 0 ? star : (other.get(field).getAsDouble() * n + star) / (n + 1);
		other.addProperty(field, (float) Store.round1(s));
		other.addProperty(count, n + 1);
		return null;
	}

	// ------------------------------------------------------------------ routes

	private JsonObject lineOf(int userId) {
		for (JsonObject l : st.lines.values()) if (l.get("_userId").getAsInt() == userId) return l;
		return null;
	}

	/** Partial edit of the caller's common line (journey comes in km, is kept in metres) → the whole line. */
	private Object editLine(PcbServer.Req r) {
		JsonObject l = lineOf(uid(r));
		if (l == null) {
			l = new JsonObject();
			l.addProperty("lineId", st.next());
			l.addProperty("_userId", uid(r));
			l.addProperty("onDutyTime", -1);
			l.addProperty("offDutyTime", -1);
			l.addProperty("journey", 0);
			st.lines.put(l.get("lineId").getAsInt(), l);
		}
		if (r.has("onDutyTime")) l.addProperty("onDutyTime", r.i("onDutyTime", -1));
		if (r.has("offDutyTime")) l.addProperty("offDutyTime", r.i("offDutyTime", -1));
		for (String e : new String[] { "start", "end" }) {
			int[] p = Store.point(r.s(e + "Points"));
			if (r.has(e + "Name")) l.addProperty(e + "Name", r.s(e + "Name"));
			if (r.has(e + "CityId")) l.addProperty(e + "CityId", r.i(e + "CityId", 0));
			if (p != null) {
				l.addProperty(e + "Lon", p[0]);
				l.addProperty(e + "Lat", p[1]);
			}
		}
		if (r.has("pts")) l.addProperty("pts", r.s("pts"));
		// Journey arrives in km and is stored in metres, so 2.5 becomes 2500. Without a journey, a
		// line that has both ends and a journey of 0 gets the start–end distance.
		if (r.has("journey")) l.addProperty("journey", Math.round(r.d("journey", 0) * 1000));
		else if (l.has("startLat") && l.has("endLat") && l.get("journey").getAsDouble() == 0) {
			l.addProperty("journey", Math.round(Store.km(l, "start", l, "end") * 1000));
		}
		if (l.has("startLat") && l.has("endLat")) r.user.addProperty("commonLineSet", true);
		return Store.view(l);
	}

	/** A driver's temporary route; NEW orders along it go to the helper log as ORDER_MATCH_TEMP_LINE. */
	private Object releaseTempLine(PcbServer.Req r) {
		int[] c = Store.point(r.s("centerPoints")), e = Store.point(r.s("endPoints"));
		if (c == null) throw new Fail("LACK_PARAM", "缺少当前位置");
		if (e == null || !r.has("endName")) throw new Fail("LACK_PARAM", "请选择目的地");
		JsonObject t = new JsonObject();
		t.addProperty("centerCityId", r.i("centerCityId", 0));
		t.addProperty("centerLon", c[0]);
		t.addProperty("centerLat", c[1]);
		t.addProperty("endName", r.s("endName"));
		t.addProperty("endCityId", r.i("endCityId", 0));
		t.addProperty("endLon", e[0]);
		t.addProperty("endLat", e[1]);
		t.addProperty("departureTime", Long.parseLong(r.need("departureTime")));
		st.tempLines.put(uid(r), t);
		for (JsonObject o : st.orders.values()) {
			if ("NEW".equals(state(o)) && o.get("passengerId").getAsInt() != uid(r) && matchesTemp(o, t)) {
				st.log(uid(r), "ORDER_MATCH_TEMP_LINE", "顺路订单：" + o.get("startName").getAsString() + " → "
						+ o.get("endName").getAsString(), o.get("orderId").getAsInt());
			}
		}
		return "发布成功";
	}

	// ------------------------------------------------------------------ coupons

	private Object coin2Coupon(PcbServer.Req r) {
		// Only 500, 950 and 1800 coins convert, giving coupons of 5, 10 and 20; any other amount
		// is refused.
		int coin = r.i("coin", 0), value = coin == 500 ? 5 : coin == 950 ? 10 : coin == 1800 ? 20 : 0;
		if (value == 0) throw new Fail("PARAM_TYPE_ERROR", "兑换数量错误");
		int coins = r.user.get("_coins").getAsInt();
		if (coins < coin) throw new Fail("COIN_NOT_ENOUGH", "拼车币不足");
		r.user.addProperty("_coins", coins - coin);
		JsonObject t = new JsonObject();
		t.addProperty("faceValue", String.valueOf(value));
		t.addProperty("description", coin + "拼车币兑换");
		st.addCoupon(uid(r), t, "COIN_EXCHANGE");
		st.log(uid(r), "COUPON_REMIND", "您已用" + coin + "拼车币兑换" + value + "元优惠券", "");
		return "兑换成功，获得" + value + "元优惠券";
	}

	/** A coupon code of the seed, or another user's invitation code; each once per user. */
	private Object exchangeCdkey(PcbServer.Req r) {
		String code = r.need("cdkey").trim().toUpperCase();
		JsonObject t = st.cdkeys.get(code);
		String source = "COUPON_CDKEY_EXCHANGE";
		if (t == null) {
			for (JsonObject u : st.users.values()) {
				if (u.get("privateInviteCdkey").getAsString().equalsIgnoreCase(code)) {
					if (u == r.user) throw new Fail("PARAM_TYPE_ERROR", "不能使用自己的邀请码");
					t = st.inviteCoupon;
					source = "INVITE_CDKEY_EXCHANGE";
				}
			}
		}
		if (t == null) throw new Fail("PARAM_TYPE_ERROR", "兑换码无效");
		// redeemed holds userId:code, so a code works once for each user, and for every user. The
		// entry is added before the coupon is made.
		if (!st.redeemed.add(uid(r) + ":" + code)) throw new Fail("PARAM_TYPE_ERROR", "您已使用过该兑换码");
		JsonObject c = st.addCoupon(uid(r), t, source);
		return "兑换成功，获得" + c.get("faceValue").getAsString() + "元优惠券";
	}

	// ------------------------------------------------------------------ messages

	/** The private dialog given by dialogId or toUserId (created on sending). */
	private JsonObject dialog(PcbServer.Req r, boolean create) {
		int me = uid(r), did = r.i("dialogId", -1), to = r.i("toUserId", -1);
		if (did > 0) {
			JsonObject d = st.dialogs.get(did);
			if (d == null || !contains(d.getAsJsonArray("users"), me)) throw new Fail("DIALOG_NOT_EXIST", "会话不存在");
			return d;
		}
		if (to <= 0) throw new Fail("LACK_PARAM", "缺少对方");
		for (JsonObject d : st.dialogs.values()) {
			JsonArray u = d.getAsJsonArray("users");
			if (contains(u, me) && contains(u, to)) return d;
		}
		if (!create) return null;
		if (to == me || !st.users.containsKey(to)) throw new Fail("USER_NOT_EXIST", "用户不存在");
		JsonObject d = new JsonObject();
		d.addProperty("dialogId", st.next());
		JsonArray u = new JsonArray();
		u.add(me);
		u.add(to);
		d.add("users", u);
		st.dialogs.put(d.get("dialogId").getAsInt(), d);
		return d;
	}

	/** The driver's group (made when first needed). */
	private JsonObject groupOf(int driverId) {
		JsonObject g = st.groups.get(driverId);
		if (g == null) {
			g = new JsonObject();
			g.addProperty("dialogId", st.next());
			g.addProperty("gname", st.name(driverId) + "的拼车群");
			g.addProperty("createTime", System.currentTimeMillis());
			g.addProperty("driverId", driverId);
			g.add("passengers", new JsonArray());
			g.add("_mute", new JsonArray());
			st.groups.put(driverId, g);
		}
		return g;
	}

	/** The group of driverId, which the caller must belong to (or drive, when onlyDriver). */
	private JsonObject group(PcbServer.Req r, boolean onlyDriver) {
		int driverId = r.i("driverId", -1), me = uid(r);
		JsonObject d = st.users.get(driverId);
		if (d == null || !Store.hasCar(d)) throw new Fail("GROUP_NOT_EXIST", "群不存在");
		// A passenger can reach only a group that already exists. The driver's own call creates
		// the group through groupOf.
		if (me != driverId && !st.groups.containsKey(driverId)) throw new Fail("GROUP_NOT_EXIST", "群不存在");
		JsonObject g = groupOf(driverId);
		if (me != driverId && (onlyDriver || !contains(g.getAsJsonArray("passengers"), me))) {
			throw new Fail("NO_PERMISSION", onlyDriver ? "只有群主可以修改" : "您不在该群中");
		}
		return g;
	}

	/** A message: TEXT content, or ADDR (addrName, addrLat, addrLon) kept as ChatAddr JSON. */
	private JsonObject message(PcbServer.Req r, int dialogId) {
		String type = r.need("msgType");
		JsonObject m = new JsonObject();
		if ("TEXT".equals(type)) {
			String c = r.need("content");
			if (c.isEmpty() || c.length() > 100) throw new Fail("PARAM_TYPE_ERROR", "消息长度须在1到100字之间");
			m.addProperty("content", c);
		} else if ("ADDR".equals(type)) {
			JsonObject a = new JsonObject();
			a.addProperty("name", r.s("addrName"));
			a.addProperty("lat", Long.parseLong(r.need("addrLat")));
			a.addProperty("lon", Long.parseLong(r.need("addrLon")));
			m.addProperty("content", a.toString());
		} else {
			throw new Fail("PARAM_TYPE_ERROR", "消息类型错误");
		}
		m.addProperty("msgType", type);
		m.addProperty("createTime", System.currentTimeMillis());
		m.addProperty("dialogId", dialogId);
		m.addProperty("userId", uid(r));
		m.addProperty("_seq", st.next());
		List<JsonObject> l = st.msgs.get(dialogId);
		if (l == null) st.msgs.put(dialogId, l = new ArrayList<JsonObject>());
		l.add(m);
		// Sending moves the sender's read mark to their own message, so it never adds to the
		// sender's unread count.
		st.lastRead.put(uid(r) + ":" + dialogId, m.get("_seq").getAsInt());
		return m;
	}

	private static String text(JsonObject m) {
		if ("ADDR".equals(m.get("msgType").getAsString())) {
			JsonObject a = com.google.gson.JsonParser.parseString(m.get("content").getAsString()).getAsJsonObject();
			return "[位置]" + (a.get("name").isJsonNull() ? "" : a.get("name").getAsString());
		}
		return m.get("content").getAsString();
	}

	private Object sendPrivate(PcbServer.Req r) {
		JsonObject d = dialog(r, true);
		int did = d.get("dialogId").getAsInt();
		JsonObject m = message(r, did);
		for (JsonElement u : d.getAsJsonArray("users")) {
			if (u.getAsInt() != uid(r)) st.log(u.getAsInt(), "PRIVATE_MSG", st.name(uid(r)) + "：" + text(m), did);
		}
		return did;
	}

	private Object sendGroup(PcbServer.Req r) {
		JsonObject g = group(r, false);
		int did = g.get("dialogId").getAsInt();
		JsonObject m = message(r, did);
		m.addProperty("driverId", g.get("driverId").getAsInt());
		List<Integer> members = new ArrayList<Integer>();
		members.add(g.get("driverId").getAsInt());
		for (JsonElement p : g.getAsJsonArray("passengers")) members.add(p.getAsInt());
		for (int u : members) {
			if (u != uid(r) && !contains(g.getAsJsonArray("_mute"), u)) {
				st.log(u, "GROUP_MSG", g.get("gname").getAsString() + "：" + text(m), g.get("driverId").getAsInt());
			}
		}
		return did;
	}

	/**
	 * A page of a dialog's messages, newest first. NumOfHistory (the total the client saw on its
	 * first page) keeps later pages where they were when newer messages have come in since.
	 */
	private Object msgPage(PcbServer.Req r, int dialogId) {
		List<JsonObject> l = new ArrayList<JsonObject>();
		if (st.msgs.containsKey(dialogId)) l.addAll(st.msgs.get(dialogId));
		Collections.reverse(l);
		if (!l.isEmpty()) st.lastRead.put(uid(r) + ":" + dialogId, l.get(0).get("_seq").getAsInt());
		int seen = r.i("NumOfHistory", 0);
		// NumOfHistory sets aside the messages newer than the client's first page. A client that
		// saw 30 messages, with 33 stored now, gives an offset of 3.
		return Store.page(l, r.i("rows", 10), r.i("page", 1), seen > 0 ? Math.max(0, l.size() - seen) : 0);
	}

	private List<JsonObject> helperLog(int userId) {
		List<JsonObject> l = st.helper.get(userId);
		return l == null ? new ArrayList<JsonObject>() : l;
	}

	/** The conversations of the message tab as Message rows: ACTIVITY and HELPER, then groups and dialogs, newest first. */
	private Object messageList(PcbServer.Req r) {
		// One read mark (me:H) serves both the ACTIVITY and HELPER rows, and getMessages.do moves
		// it to the newest entry.
		int me = uid(r), read = st.lastRead.containsKey(me + ":H") ? st.lastRead.get(me + ":H") : 0;
		JsonObject act = null, help = null;
		int actCount = 0, helpCount = 0;
		for (JsonObject m : helperLog(me)) {
			String t = m.get("type").getAsString();
			boolean unread = m.get("_seq").getAsInt() > read;
			if ("ACTIVITY".equals(t)) {
				act = m;
				if (unread) actCount++;
			} else if (!"PRIVATE_MSG".equals(t) && !"GROUP_MSG".equals(t)) {
				// Only entries that are neither ACTIVITY, PRIVATE_MSG nor GROUP_MSG feed HELPER;
				// private and group messages have their own rows.
				help = m;
				if (unread) helpCount++;
			}
		}
		JsonArray a = new JsonArray();
		if (act != null) {
			JsonObject row = conversation("ACTIVITY", "精彩活动", 0, act.get("content").getAsString(), actCount);
			row.add("url", act.get("expand"));
			a.add(row);
		}
		a.add(conversation("HELPER", "拼车小助手", 0, help == null ? "暂无消息" : help.get("content").getAsString(), helpCount));
		List<Object[]> convs = new ArrayList<Object[]>();
		for (JsonObject g : st.groups.values()) {
			int driverId = g.get("driverId").getAsInt();
			if (driverId != me && !contains(g.getAsJsonArray("passengers"), me)) continue;
			JsonObject row = conversation("GROUP", g.get("gname").getAsString(), driverId, null, 0);
			row.addProperty("driverId", driverId);
			// A group with no messages sorts by its createTime. A dialog with no messages sorts by
			// 0, which puts it last.
			convs.add(last(row, g.get("dialogId").getAsInt(), me, g.get("createTime").getAsLong()));
		}
		for (JsonObject d : st.dialogs.values()) {
			JsonArray u = d.getAsJsonArray("users");
			if (!contains(u, me)) continue;
			int other = u.get(0).getAsInt() == me ? u.get(1).getAsInt() : u.get(0).getAsInt();
			convs.add(last(conversation("PRIVATE", st.name(other), other, null, 0), d.get("dialogId").getAsInt(), me, 0));
		}
		Collections.sort(convs, new Comparator<Object[]>() {
			public int compare(Object[] x, Object[] y) {
				return Long.compare((Long) y[0], (Long) x[0]);
			}
		});
		for (Object[] c : convs) a.add((JsonObject) c[1]);
		return a;
	}

	private static JsonObject conversation(String type, String title, int userId, String subhead, int count) {
		JsonObject o = new JsonObject();
		o.addProperty("type", type);
		o.addProperty("title", title);
		o.addProperty("userId", userId);
		o.addProperty("subhead", subhead);
		o.addProperty("count", count);
		return o;
	}

	/** Fills subhead, count and dialogId from the dialog's messages; {time of the last message, row}. */
	private Object[] last(JsonObject row, int dialogId, int me, long since) {
		List<JsonObject> l = st.msgs.containsKey(dialogId) ? st.msgs.get(dialogId) : new ArrayList<JsonObject>();
		int read = st.lastRead.containsKey(me + ":" + dialogId) ? st.lastRead.get(me + ":" + dialogId) : 0, n = 0;
		// Unread counts only messages from others that come after the read mark.
		for (JsonObject m : l) if (m.get("_seq").getAsInt() > read && m.get("userId").getAsInt() != me) n++;
		JsonObject m = l.isEmpty() ? null : l.get(l.size() - 1);
		row.addProperty("subhead", m == null ? "" : text(m));
		row.addProperty("count", n);
		row.addProperty("dialogId", dialogId);
		return new Object[] { m == null ? since : m.get("createTime").getAsLong(), row };
	}

	private static boolean contains(JsonArray a, int v) {
		return a.contains(new JsonPrimitive(v));
	}

	private static void remove(JsonArray a, int v) {
		a.remove(new JsonPrimitive(v));
	}
}
