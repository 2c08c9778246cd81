package com.teltedor.passenger;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.teltedor.AppCase;
import com.teltedor.util.DESUtil;
import com.teltedor.util.Util;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/** What the passenger jobs' tests share: the other side's calls over the server's HTTP API, dialogs, results. */
abstract class PassengerCase extends AppCase {

	/** Places in Hangzhou (micro-degrees): near the location setting, and across the river. */
	static final int HOME_LAT = 30270000, HOME_LON = 120150000, WORK_LAT = 30245000, WORK_LON = 120210000;

	/**
	 * Calls the server as an app on this device would: logs in as tel (the device's key keeps the app's
	 * own session), then posts the form; the answer's data.
	 */
	JsonElement call(String tel, String path, String... params) {
		String device = Util.getInstance().getDeviceID(RuntimeEnvironment.getApplication());
		String cookie = post("/user/login.do", device == null ? null : "deviceKey=" + device, "tel", tel, "password", "123456")[1];
		JsonObject env = JsonParser.parseString(post(path, cookie, params)[0]).getAsJsonObject();
		if (!env.get("success").getAsBoolean()) {
			throw new AssertionError(path + ": " + env.get("errorMsg"));
		}
		return env.get("data");
	}

	private String[] post(String path, String cookie, String... params) {
		try {
			StringBuilder body = new StringBuilder();
			for (int i = 0; i < params.length; i += 2) {
				body.append(i == 0 ? "" : "&").append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
			}
			HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.port() + path).openConnection(Proxy.NO_PROXY);
			c.setRequestMethod("POST");
			c.setDoOutput(true);
			if (cookie != null) {
				c.setRequestProperty("Cookie", cookie);
			}
			try (OutputStream o = c.getOutputStream()) {
				o.write(body.toString().getBytes(StandardCharsets.UTF_8));
			}
			String set = c.getHeaderField("Set-Cookie");
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			try (InputStream in = c.getInputStream()) {
				in.transferTo(b);
			}
			return new String[] { b.toString("UTF-8"), set == null ? null : set.split(";")[0] };
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static String points(int lat, int lon) {
		try {
			return DESUtil.encryptPoint(lon + "," + lat);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** The passenger's new order from home to work, booked as the passenger's app books it; its id. */
	int book(String tel) {
		return call(tel, "/logged/order/bookDriver.do", "departureTime", "202701011830", "journey", "6.5", "note", "",
				"startName", "西湖", "startCityId", "179", "startPoints", points(HOME_LAT, HOME_LON),
				"endName", "钱江新城", "endCityId", "179", "endPoints", points(WORK_LAT, WORK_LON)).getAsInt();
	}

	/** The order as its passenger reads it from the server. */
	JsonObject order(int id) {
		return order(PASSENGER, id);
	}

	JsonObject order(String tel, int id) {
		return call(tel, "/logged/order/getOrderByOrderId.do", "orderId", String.valueOf(id)).getAsJsonObject();
	}

	/** The seed's driver takes the order, as the driver's app calls acceptOrder.do. */
	void accept(int id) {
		call(DRIVER, "/logged/order/acceptOrder.do", "orderId", String.valueOf(id), "currPoints", points(30259000, 120130000));
	}

	/** A passenger's order from booking to paid (balance, no coupon), over the HTTP API. */
	int paidOrder() {
		int id = book(PASSENGER);
		accept(id);
		call(PASSENGER, "/logged/order/payOrder.do", "orderId", String.valueOf(id), "trueName", "李丽", "idcard",
				"330106199001011234", "buyInsurance", "true", "payType", "USER_GOLD", "payPwd", "123456");
		return id;
	}

	/** A paid order the driver has driven to its end. */
	int completedOrder() {
		int id = paidOrder();
		call(DRIVER, "/logged/order/confirmOnboard.do", "orderId", String.valueOf(id));
		call(DRIVER, "/logged/order/complete.do", "orderId", String.valueOf(id));
		return id;
	}

	/** The extras the order list gives the screens it opens. */
	static Intent withOrder(int id) {
		android.os.Bundle b = new android.os.Bundle();
		b.putInt("orderId", id);
		return new Intent().putExtras(b);
	}

	static void identity(String identity) {
		Util.getInstance().setUserIdentify(RuntimeEnvironment.getApplication(), identity);
	}

	/** Taps the button of the dialog shown last that carries the given text. */
	static void tapInDialog(String text) {
		Dialog d = ShadowDialog.getLatestDialog();
		View b = find(d.getWindow().getDecorView(), text);
		if (b == null) {
			throw new AssertionError("no " + text + " in the dialog");
		}
		b.performClick();
	}

	static View find(View v, String text) {
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
			return v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = find(((ViewGroup) v).getChildAt(i), text);
				if (f != null) {
					return f;
				}
			}
		}
		return null;
	}

	static String dialogText() {
		Dialog d = ShadowDialog.getLatestDialog();
		return d == null || !d.isShowing() ? "" : shownText(d.getWindow().getDecorView());
	}

	/** Waits for the activity to start another one; that intent. */
	static Intent waitNext(Activity a) {
		Intent[] got = new Intent[1];
		waitFor(() -> (got[0] = next(a)) != null);
		return got[0];
	}

	static String cls(Intent i) {
		return i.getComponent().getClassName();
	}

	/** Hands the result the started activity gave back to the one that started it. */
	static void giveBack(Activity caller, Intent started, Activity callee) {
		shadowOf(caller).receiveResult(started, shadowOf(callee).getResultCode(), shadowOf(callee).getResultIntent());
	}
}
