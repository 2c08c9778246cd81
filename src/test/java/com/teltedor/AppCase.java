package com.teltedor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.teltedor.activity.LoginActivity;
import com.teltedor.activity.R;
import com.teltedor.util.Util;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import server.PcbServer;

/**
 * What the app's tests share: the server replacement on a free port, the settings that point the app
 * at it and set the location stand-in (Hangzhou, city 179, as the seed), and waiting for answers.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppCase {
	/** Seed users (password 123456): the driver with a car, a passenger with coins and coupons, a new passenger. */
	protected static final String DRIVER = "13800000001", PASSENGER = "13800000002", NEWCOMER = "13800000003";

	protected PcbServer server;

	@Before
	public void startServer() throws Exception {
		// the support library's broadcast manager outlives each test's application: start a new one
		Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
		broadcasts.setAccessible(true);
		broadcasts.set(null, null);
		server = PcbServer.start(0);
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

	/** Runs the main looper until the condition holds (answers arrive on other threads). */
	protected static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Lets pending answers arrive when nothing visible is awaited. */
	protected static void settle() {
		long end = System.currentTimeMillis() + 600;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	protected static <T extends Activity> T start(Class<T> cls, Intent intent) {
		ActivityController<T> c = Robolectric.buildActivity(cls, intent);
		return c.setup().get();
	}

	/** Logs in through the login screen as a user would. */
	protected void login(String tel) {
		LoginActivity a = start(LoginActivity.class, null);
		((EditText) a.findViewById(R.id.login_tel)).setText(tel);
		((EditText) a.findViewById(R.id.login_password)).setText("123456");
		a.findViewById(R.id.login_btn).performClick();
		waitFor(() -> Util.getInstance().getUser(a) != null);
	}

	/** The activity that the given one started last. */
	protected static Intent next(Activity a) {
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
		if (v.getVisibility() != View.VISIBLE) {
			return "";
		}
		if (v instanceof TextView) {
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
}
