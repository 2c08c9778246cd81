/*
 * Covers the more screen reached from a passenger hub, and the crash reporter set up when the
 * application is created. Each entry is clicked and the activity or intent it starts is checked. A
 * login then lets the push switch round-trip to the server state kept by the test base. The update
 * test raises the server's version before the hub starts, so the update window shows both at start
 * and on request. The crash test swaps the reporter's static instance out and back through
 * reflection, so later tests keep the handler that was installed.
 */
package com.teltedor.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.teltedor.AppCase;
import com.teltedor.activity.AboutActivity;
import com.teltedor.activity.CarServiceActivity;
import com.teltedor.activity.CarSharingActivity;
import com.teltedor.activity.MoreActivity;
import com.teltedor.activity.R;
import com.teltedor.activity.UmFeedbackActivity;
import com.teltedor.util.Constant;
import com.teltedor.util.Util;
import com.testin.agent.crash.CrashHandler;
import com.umeng.fb.FeedbackActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

/** The "more" screen (updates, tips, terms, about, feedback, share, push) and crash reports. */
public class AccountMoreTest extends AppCase {

	private CarSharingActivity hub() {
		// The identity is stored before building; without one the hub finishes and hands over to
		// the identity choice, as HubTest shows.
		identity("PASSENGER");
		return Robolectric.buildActivity(CarSharingActivity.class).setup().get();
	}

	private String serverPushSwitch() throws Exception {
		Map<Integer, JsonObject> users = serverState("users");
		// Reads the server record under key 2; the login as PASSENGER below is what changes its
		// switch.
		return users.get(2).get("pushSwitch").getAsString();
	}

	private static String title(Activity a) {
		return text(a, R.id.common_back_title);
	}

	private static String url(Activity a) {
		return shadowOf((WebView) a.findViewById(R.id.car_service_webview)).getLastLoadedUrl();
	}

	@Test
	public void moreScreenJobs() throws Exception {
		CarSharingActivity hub = hub();
		hub.findViewById(R.id.more_layout).performClick();
		MoreActivity more = start(MoreActivity.class, started(hub, MoreActivity.class));
		settle();
		// Null after settle means the check made at start reported nothing.
		assertNull(toast()); // the check at start stays silent when up to date
		more.findViewById(R.id.more_check_update).performClick();
		waitFor(() -> "已是最新版本".equals(toast()));
		more.findViewById(R.id.more_setting_push).performClick();
		// Before login, the push entry only answers with a toast.
		assertEquals("您还没有登录", toast());

		more.findViewById(R.id.more_strategy).performClick();
		CarServiceActivity tips = start(CarServiceActivity.class, started(more, CarServiceActivity.class));
		assertEquals("拼车妙招", title(tips));
		assertEquals("file:///android_asset/pccl.html", url(tips));
		more.findViewById(R.id.more_use_clause).performClick();
		CarServiceActivity terms = start(CarServiceActivity.class, started(more, CarServiceActivity.class));
		assertEquals("使用条款", title(terms));
		assertEquals("file:///android_asset/agreement.html", url(terms));
		more.findViewById(R.id.more_about).performClick();
		AboutActivity about = start(AboutActivity.class, started(more, AboutActivity.class));
		assertEquals("版本号：2.4", text(about, R.id.about_version_tv));
		more.findViewById(R.id.more_idea_feedback).performClick();
		started(more, FeedbackActivity.class);
		// The click above only opens the feedback screen. This activity is started directly to
		// check its title and that it opens the same screen.
		UmFeedbackActivity feedback = start(UmFeedbackActivity.class, new Intent(more, UmFeedbackActivity.class));
		assertEquals("意见反馈", title(feedback));
		started(feedback, FeedbackActivity.class);
		more.findViewById(R.id.more_share).performClick();
		// Sharing goes through a chooser, and the send intent is the one wrapped in its
		// EXTRA_INTENT.
		Intent send = next(more).getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("http://www.carpool.example/m/share.jsp"));

		login(PASSENGER);
		// A new MoreActivity is started after login so it reads the logged-in user from its start.
		more = start(MoreActivity.class, null);
		more.findViewById(R.id.more_setting_push).performClick();
		waitFor(() -> "推送已关闭".equals(toast()));
		assertEquals("CLOSE", serverPushSwitch());
		// The switch must change both in the server record and in the locally stored user; a
		// second click turns it back on.
		assertEquals("CLOSE", Util.getInstance().getUser(more).getPushSwitch());
		more.findViewById(R.id.more_setting_push).performClick();
		waitFor(() -> "推送已开启".equals(toast()));
		assertEquals("OPEN", serverPushSwitch());
	}

	@Test
	public void aNewerVersionIsOfferedAtStartAndOnRequest() throws Exception {
		JsonObject version = serverState("version");
		// The version name set here is the one the window title must show.
		version.addProperty("versionCode", 25);
		version.addProperty("versionName", "2.5");
		System.setProperty("pcb.location.cityCode", "131"); // a city without a promotion
		// The field is static and outlives earlier tests, so it is reset before the hub starts, as
		// the promotion test in AccountTest does.
		Constant.is_update_or_active_dialog_show = false;
		CarSharingActivity hub = hub();
		waitFor(() -> AccountTest.shown() != null);
		Dialog d = AccountTest.shown();
		assertEquals("发现新版本 2.5", ((TextView) d.findViewById(R.id.dialog_title)).getText().toString());
		d.findViewById(R.id.delete_dialog).performClick();
		// Closing the window with its close control must start nothing.
		assertNull(next(hub));

		hub.findViewById(R.id.more_layout).performClick();
		MoreActivity more = start(MoreActivity.class, started(hub, MoreActivity.class));
		more.findViewById(R.id.more_check_update).performClick();
		waitFor(() -> AccountTest.shown() != null);
		AccountTest.shown().findViewById(R.id.submit).performClick();
		Intent download = next(more);
		assertEquals(Intent.ACTION_VIEW, download.getAction());
		// Accepting the offer starts a view intent on the download address.
		assertEquals("http://www.carpool.example/download/pcb.apk", download.getDataString());
	}

	/** Throws on a new thread of a process just started (a crash ends the process it happens in). */
	private void crashInANewProcess(String msg) throws Exception {
		// The static instance is cleared so the check after onCreate sees a handler that this
		// onCreate call installed.
		Field instance = CrashHandler.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		// A do-nothing default is set first, so the next check proves onCreate replaced it with a
		// CrashHandler.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> { }); // the system's own handler
		RuntimeEnvironment.getApplication().onCreate();
		assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler);
		Thread t = new Thread(() -> {
			throw new IllegalStateException(msg);
		});
		t.start();
		// join returns once the thread has died and its uncaught exception has gone through the
		// default handler, so the report can be checked at once.
		t.join();
	}

	@Test
	public void aCrashIsReported() throws Exception {
		// Saves the previous default handler and static instance so the finally block restores
		// both, whether or not the assertions pass.
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		Field instance = CrashHandler.class.getDeclaredField("instance");
		instance.setAccessible(true);
		Object installed = instance.get(null);
		List<JsonElement> crashes = serverState("crashes");
		try {
			crashInANewProcess("a crash");
			// Exactly one report must reach the server state, and it must carry the thrown
			// message.
			assertEquals(1, crashes.size());
			assertTrue(crashes.get(0).toString().contains("a crash"));
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(before);
			instance.set(null, installed);
		}
	}
}
