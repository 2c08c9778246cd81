/*
 * Base for Robolectric tests of the app. Before each test it resets shared Android state, starts a
 * PcbServer on a free port and sets system properties that send the app's HTTP traffic to that
 * server and fix its location; after each test it stops the server. Tests drive the app's screens
 * and use idle, waitFor and settle to run the main looper and any started intent services until
 * answers from other threads have landed. call, data and post let a test act as another user by
 * posting forms straight to the server, with sessions cached per tel for the test.
 */
package com.teltedor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.teltedor.activity.LoginActivity;
import com.teltedor.activity.R;
import com.teltedor.util.DESUtil;
import com.teltedor.util.Util;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import server.PcbServer;

/**
 * What the app's tests share: the server replacement on a free port, the settings that point the app
 * at it and set the location stand-in (Hangzhou, city 179, as the seed), waiting for answers, and
 * other users' apps talking to the server over HTTP.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppCase {
	/** Seed users (password 123456): the driver with a car, a passenger with coins and coupons, a new passenger. */
	protected static final String DRIVER = "13800000001", PASSENGER = "13800000002", NEWCOMER = "13800000003";

	/**
	 * Replaced for each test by startServer and stopped in stopServer.
	 */
	protected PcbServer server;

	/** The started services that idle() has seen. */
	private static final Set<Intent> ran = Collections.newSetFromMap(new IdentityHashMap<Intent, Boolean>());

	/** The session cookie of each tel that another user's app has logged in this test. */
	private final Map<String, String> sessions = new HashMap<String, String>();

	@Before
	public void startServer() throws Exception {
		// the support library's broadcast manager outlives each test's application: start a new one
		Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
		// Clearing the singleton field makes the next getInstance build a manager on the new test
		// application, so receivers from an earlier test do not get this test's broadcasts.
		broadcasts.setAccessible(true);
		broadcasts.set(null, null);
		// Cleared so each test runs its own started services. Intents are compared by identity, so
		// two equal intents both run.
		ran.clear();
		// Port 0 asks for any free port; server.port() returns the one chosen.
		server = PcbServer.start(0);
		// The proxy properties route the app's HttpURLConnection requests through the server
		// whatever host they name; post below opts out with Proxy.NO_PROXY.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.port()));
		System.setProperty("pcb.serviceHost", "http://127.0.0.1:" + server.port());
		System.setProperty("pcb.location.lat", "30.27");
		System.setProperty("pcb.location.lon", "120.15");
		System.setProperty("pcb.location.cityCode", "179");
		System.setProperty("pcb.location.city", "杭州市");
		System.setProperty("pcb.location.addr", "浙江省杭州市西湖区");
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/**
	 * Runs the main looper, then each intent service the app has started since (the push stand-in starts
	 * the push service with each push), as the system would.
	 */
	protected static void idle() {
		// The looper runs first, so services started by pending main-thread work are already
		// listed.
		shadowOf(Looper.getMainLooper()).idle();
		for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices()) {
			// add returns false for an intent already handled, so each start runs once even though
			// getAllStartedServices keeps returning it.
			if (ran.add(i)) {
				try {
					Class<?> c = Class.forName(i.getComponent().getClassName());
					// Only IntentService subclasses are run; other started services are skipped.
					if (IntentService.class.isAssignableFrom(c)) {
						// handleIntent runs the service's work on this thread, and the looper then
						// runs anything that work posted.
						Robolectric.buildIntentService(c.asSubclass(IntentService.class), i).create().handleIntent();
						shadowOf(Looper.getMainLooper()).idle();
					}
				} catch (ClassNotFoundException e) {
					throw new AssertionError(e);
				}
			}
		}
	}

	/** Runs the main looper until the condition holds (answers arrive on other threads). */
	protected static void waitFor(BooleanSupplier condition) {
		// Deadline 15 seconds from now. The condition is checked after each idle, so a condition
		// already true returns after one pass.
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			try {
				// The short sleep gives worker threads time to post their results.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Lets pending answers arrive when nothing visible is awaited. */
	protected static void settle() {
		// Always takes about 600 ms, idling every 20 ms, whether or not anything arrives.
		long end = System.currentTimeMillis() + 600;
		while (System.currentTimeMillis() < end) {
			idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	protected static <T extends Activity> T start(Class<T> cls, Intent intent) {
		ActivityController<T> c = Robolectric.buildActivity(cls, intent);
		// setup takes the activity through create, start, postCreate, resume and visible, so its
		// views exist and can be found.
		return c.setup().get();
	}

	/** Logs in through the login screen as a user would. */
	protected void login(String tel) {
		LoginActivity a = start(LoginActivity.class, null);
		((EditText) a.findViewById(R.id.login_tel)).setText(tel);
		((EditText) a.findViewById(R.id.login_password)).setText("123456");
		a.findViewById(R.id.login_btn).performClick();
		// Waits, up to the 15-second limit of waitFor, until Util reports a stored user.
		waitFor(() -> Util.getInstance().getUser(a) != null);
	}

	/** The activity that the given one started last. */
	protected static Intent next(Activity a) {
		// Each call removes one intent from the shadow's queue. Repeated calls therefore walk
		// through the started activities in order and return null once none are left.
		return shadowOf(a).getNextStartedActivity();
	}

	protected static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	protected static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** All texts shown under a view, visible ones only. */
	protected static String shownText(View v) {
		StringBuilder sb = new StringBuilder();
		// An invisible or gone view hides its whole subtree, so its children are not visited.
		if (v.getVisibility() != View.VISIBLE) {
			return "";
		}
		if (v instanceof TextView) {
			// Each text ends with '|'. For example, a visible TextView showing A, followed by one
			// showing B in the same group, gives "A|B|". Buttons and EditTexts count as TextViews
			// too.
			sb.append(((TextView) v).getText()).append('|');
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				sb.append(shownText(g.getChildAt(i)));
			}
		}
		return sb.toString();
	}

	/** The next activity the given one starts, of the class wanted (others it starts on the way are skipped). */
	protected static Intent started(Activity a, Class<?> cls) {
		// The queue is used up while searching, so skipped intents can no longer be read through
		// next.
		for (Intent i; (i = next(a)) != null;) {
			if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) {
				return i;
			}
		}
		throw new AssertionError("not started: " + cls.getSimpleName());
	}

	protected static void identity(String identity) {
		Util.getInstance().setUserIdentify(RuntimeEnvironment.getApplication(), identity);
	}

	/** The items a list shows (its adapter without header and footer rows). */
	protected static int rows(ListView list) {
		ListAdapter a = list.getAdapter();
		// The wrapping adapter counts header and footer rows, so they are subtracted. A
		// PcbListView with 5 items has a count of 7 and yields 5.
		return a == null ? 0 : a.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	/** Taps the button with the given text on the dialog shown last. */
	protected static void tapDialog(String label) {
		Dialog d = ShadowDialog.getLatestDialog();
		ArrayList<View> found = new ArrayList<View>();
		// findViewsWithText matches case-insensitive substrings, so the exact comparison below
		// keeps only a view whose text equals the label.
		d.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
		for (View v : found) {
			if (label.equals(((TextView) v).getText().toString())) {
				v.performClick();
				return;
			}
		}
		throw new AssertionError("no " + label + " on the dialog");
	}

	/** A field of the server replacement's in-memory state. */
	@SuppressWarnings("unchecked")
	protected <T> T serverState(String name) throws Exception {
		// Reads the server's private store field and then the named field of that object. The cast
		// to T is unchecked, so a wrong type fails only where the caller uses the value.
		Field s = PcbServer.class.getDeclaredField("store");
		s.setAccessible(true);
		Object store = s.get(server);
		Field f = store.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return (T) f.get(store);
	}

	/**
	 * A call of another user's app: logged in as tel once a test (with this device's key, so that the
	 * app's own session stays), the form posted; the reply's envelope.
	 */
	protected JsonObject call(String tel, String path, String... kv) {
		// The session map is an instance field, so each test logs in again.
		if (!sessions.containsKey(tel)) {
			String device = Util.getInstance().getDeviceID(RuntimeEnvironment.getApplication());
			// A null device ID means the login request carries no cookie at all.
			JsonObject login = post(device == null ? null : "deviceKey=" + device, "/user/login.do", "tel", tel,
					"password", "123456");
			// Throws a NullPointerException if the login reply set no cookie.
			sessions.put(tel, login.get("cookie").getAsString());
		}
		return post(sessions.get(tel), path, kv);
	}

	/** The data of a call that must succeed. */
	protected JsonElement data(String tel, String path, String... kv) {
		JsonObject o = call(tel, path, kv);
		// An envelope whose success is false fails the test, showing the path and the whole reply.
		if (!o.get("success").getAsBoolean()) {
			throw new AssertionError(path + ": " + o);
		}
		return o.get("data");
	}

	/** Posts the form straight to the server replacement with the cookie: the reply's envelope, with the session it sets as "cookie". */
	protected JsonObject post(String cookie, String path, String... kv) {
		try {
			StringBuilder body = new StringBuilder();
			for (int i = 0; i < kv.length; i += 2) {
				// Arguments are read as pairs and only the values are URL-encoded, so ("tel", "1
				// 2") becomes tel=1+2. An odd count throws ArrayIndexOutOfBoundsException, which
				// is wrapped below.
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
			// Reading a header sends the request. Only the part of the Set-Cookie value before ';'
			// is kept as the cookie to send back.
			String setCookie = c.getHeaderField("Set-Cookie");
			JsonObject o;
			// getInputStream throws on an HTTP error status, so such a reply surfaces as a
			// RuntimeException rather than an envelope.
			try (InputStream in = c.getInputStream()) {
				o = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
			}
			if (setCookie != null) {
				o.addProperty("cookie", setCookie.split(";")[0]);
			}
			return o;
		} catch (Exception e) {
			// Any I/O or parse failure is rethrown unchecked, so tests need not declare it.
			throw new RuntimeException(e);
		}
	}

	/** DES points of a place given in degrees, as the app sends them. */
	protected static String points(double lat, double lon) {
		try {
			// Longitude comes first, and both values are scaled to micro-degrees and rounded, so
			// 30.27, 120.15 becomes "120150000,30270000" before encryption.
			return DESUtil.encryptPoint(Math.round(lon * 1E6) + "," + Math.round(lat * 1E6));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** The order as its passenger reads it from the server. */
	protected JsonObject order(int orderId) {
		// Goes through data, so the test fails if the server does not report success for this
		// passenger.
		return data(PASSENGER, "/logged/order/getOrderByOrderId.do", "orderId", String.valueOf(orderId)).getAsJsonObject();
	}
}
