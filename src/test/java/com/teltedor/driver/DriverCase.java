package com.teltedor.driver;

import android.app.Dialog;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.teltedor.AppCase;
import com.teltedor.activity.CarSharingActivity;
import com.teltedor.util.DESUtil;
import com.teltedor.util.Util;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/** What the driver jobs' tests share: another user's app talking to the server replacement over HTTP, and the hub. */
abstract class DriverCase extends AppCase {

	/** A call of another user's app (logged in as tel): the reply's envelope. */
	protected JsonObject call(String tel, String path, String... kv) {
		String cookie = null;
		if (path.startsWith("/logged/")) {
			JsonObject login = post(null, "/user/login.do", "tel", tel, "password", "123456");
			cookie = login.get("cookie").getAsString();
		}
		return post(cookie, path, kv);
	}

	/** The data of a call that must succeed. */
	protected JsonElement data(String tel, String path, String... kv) {
		JsonObject o = call(tel, path, kv);
		if (!o.get("success").getAsBoolean()) {
			throw new AssertionError(path + ": " + o);
		}
		return o.get("data");
	}

	private JsonObject post(String cookie, String path, String... kv) {
		try {
			StringBuilder body = new StringBuilder();
			for (int i = 0; i < kv.length; i += 2) {
				body.append(i == 0 ? "" : "&").append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
			}
			HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.port() + path)
					.openConnection(Proxy.NO_PROXY);
			c.setRequestMethod("POST");
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			if (cookie != null) {
				c.setRequestProperty("Cookie", cookie);
			}
			try (OutputStream out = c.getOutputStream()) {
				out.write(body.toString().getBytes(StandardCharsets.UTF_8));
			}
			String setCookie = c.getHeaderField("Set-Cookie");
			JsonObject o;
			try (InputStream in = c.getInputStream()) {
				o = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
			}
			if (setCookie != null) {
				o.addProperty("cookie", setCookie.split(";")[0]);
			}
			return o;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** DES points of a place given in degrees, as the app sends them. */
	protected static String points(double lat, double lon) {
		try {
			return DESUtil.encryptPoint((int) (lon * 1E6) + "," + (int) (lat * 1E6));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** The passenger's app publishes a ride request (PublishOrderInfoActivity's call): its orderId. */
	protected int publish(String startName, double lat, double lon, String endName, double endLat, double endLon) {
		return Integer.parseInt(data(PASSENGER, "/logged/order/bookDriver.do", "startName", startName, "startCityId", "179",
				"startPoints", points(lat, lon), "endName", endName, "endCityId", "179", "endPoints", points(endLat, endLon),
				"departureTime", "203001020830", "note", "带一个箱子").getAsString());
	}

	/** The order as the server holds it now. */
	protected JsonObject order(int orderId) {
		return data(PASSENGER, "/logged/order/getOrderByOrderId.do", "orderId", String.valueOf(orderId)).getAsJsonObject();
	}

	/** The items a list shows (its adapter without header and footer rows). */
	protected static int rows(ListView list) {
		ListAdapter a = list.getAdapter();
		return a == null ? 0 : a.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	/** The texts of the list's row i. */
	protected static String row(ListView list, int i) {
		int at = i + list.getHeaderViewsCount();
		return shownText(list.getAdapter().getView(at, null, list));
	}

	/** Taps row i as the user would. */
	protected static void tapRow(ListView list, int i) {
		int at = i + list.getHeaderViewsCount();
		list.performItemClick(list.getAdapter().getView(at, null, list), at, list.getAdapter().getItemId(at));
	}

	/** Taps the list's "more" footer. */
	protected static void tapMore(ListView list) {
		ListAdapter a = list.getAdapter();
		a.getView(a.getCount() - 1, null, list).performClick();
	}

	/** Taps the button with the given text on the dialog shown last. */
	protected static void tapDialog(String label) {
		Dialog d = ShadowDialog.getLatestDialog();
		ArrayList<View> found = new ArrayList<View>();
		d.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
		for (View v : found) {
			if (label.equals(((TextView) v).getText().toString())) {
				v.performClick();
				return;
			}
		}
		throw new AssertionError("no " + label + " on the dialog");
	}

	/** The driver's app takes the passenger's order (DriverOrderDetail2Activity's call). */
	protected void accept(String tel, int orderId) {
		data(tel, "/logged/order/acceptOrder.do", "orderId", String.valueOf(orderId), "currPoints", points(30.27, 120.15));
	}

	/** The passenger's app pays an accepted order from the balance (OnlinePayActivity's call). */
	protected void pay(int orderId) {
		data(PASSENGER, "/logged/order/payOrder.do", "orderId", String.valueOf(orderId), "payType", "USER_GOLD",
				"payPwd", "123456");
	}

	protected static void identity(String identity) {
		Util.getInstance().setUserIdentify(RuntimeEnvironment.getApplication(), identity);
	}

	/** The fragment the hub shows on its first tab. */
	protected static Fragment tab0(CarSharingActivity hub) {
		for (Fragment f : hub.getSupportFragmentManager().getFragments()) {
			if (f.getUserVisibleHint() && f.getView() != null) {
				return f;
			}
		}
		return null;
	}
}
