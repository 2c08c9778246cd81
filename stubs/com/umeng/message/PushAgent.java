/*
 * Stand-in for the Umeng push SDK (a push service that cannot be had here): registering makes a
 * 44-character device token once, keeps it in this stand-in's SharedPreferences and hands it to
 * the register callback on the main thread. Once registered it fetches the pushes waiting for this
 * device from the push server (the Java system property "umeng.push.host", else the app's server
 * setting "pcb.serviceHost"; GET /push/fetch.do?deviceToken=…, data = the bodies) every second, and
 * starts the intent service class kept here with each, its "body" extra the message JSON (see
 * {@link UmengBaseIntentService}). With no server set nothing arrives.
 */
package com.umeng.message;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.SecureRandom;

public class PushAgent {
	static final String PREFS = "umeng_push_standin";
	static final String KEY_TOKEN = "device_token";
	private static final long FETCH_EVERY_MS = 1000;

	private static PushAgent instance;

	private final Context context;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private Class<?> pushIntentServiceClass;
	private IUmengRegisterCallback registerCallback;
	private boolean fetching;

	private PushAgent(Context context) {
		this.context = context.getApplicationContext();
	}

	public static synchronized PushAgent getInstance(Context context) {
		// A different application context replaces the agent. The old polling thread and its
		// pending deliveries then stop, because both check instance.
		if (instance == null || instance.context != context.getApplicationContext()) {
			instance = new PushAgent(context);
		}
		return instance;
	}

	/** The service that receives the pushes. */
	public void setPushIntentServiceClass(Class<?> cls) {
		pushIntentServiceClass = cls;
	}

	/** Umeng counts app starts here; nothing is counted without its server. */
	public void onAppStart() {
	}

	public void setRegisterCallback(IUmengRegisterCallback callback) {
		registerCallback = callback;
	}

	/** Registers this device (once), calls back with the token as the service answers later, and fetches its pushes. */
	public void enable(IUmengRegisterCallback callback) {
		registerCallback = callback;
		final String token = register();
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (registerCallback != null) {
					registerCallback.onRegistered(token);
				}
			}
		});
		startFetching(token);
	}

	private String register() {
		SharedPreferences sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		String token = sp.getString(KEY_TOKEN, "");
		// Any stored value that is not 44 characters long, including the empty default, is
		// replaced by a fresh random token.
		if (token.length() != 44) {
			byte[] bytes = new byte[33];// 33 bytes -> 44 base64 characters
			new SecureRandom().nextBytes(bytes);
			token = Base64.encodeToString(bytes, Base64.NO_WRAP | Base64.URL_SAFE);
			sp.edit().putString(KEY_TOKEN, token).commit();
		}
		return token;
	}

	/** One thread a registered agent, until another app's agent takes its place. */
	private void startFetching(final String token) {
		// fetching belongs to each agent, so repeated enable calls share one thread.
		if (fetching) {
			return;
		}
		fetching = true;
		Thread t = new Thread("umeng-push") {
			@Override
			public void run() {
				// Umeng delivers pushes from its own servers; this loop instead polls every second
				// until a newer agent takes this one's place.
				while (instance == PushAgent.this) {
					try {
						deliver(fetch(token));
					} catch (Exception e) {
						// the push server is not there now: try again later
					}
					try {
						Thread.sleep(FETCH_EVERY_MS);
					} catch (InterruptedException e) {
						return;
					}
				}
			}
		};
		t.setDaemon(true);
		t.start();
	}

	private static JSONArray fetch(String token) throws Exception {
		String host = System.getProperty("umeng.push.host");
		if (host == null || host.isEmpty()) {
			host = System.getProperty("pcb.serviceHost");
		}
		if (host == null || host.isEmpty()) {
			return new JSONArray();
		}
		if (!host.contains("://")) {
			host = "http://" + host;
		}
		if (host.endsWith("/")) {
			host = host.substring(0, host.length() - 1);
		}
		URL url = new URL(host + "/push/fetch.do?deviceToken=" + URLEncoder.encode(token, "UTF-8"));
		HttpURLConnection c = (HttpURLConnection) url.openConnection();
		try (InputStream in = c.getInputStream()) {
			JSONObject answer = new JSONObject(new String(in.readAllBytes(), "UTF-8"));
			JSONArray bodies = answer.optJSONArray("data");
			return bodies == null ? new JSONArray() : bodies;
		} finally {
			c.disconnect();
		}
	}

	/** Starts the push service with each body, on the main thread. */
	private void deliver(final JSONArray bodies) {
		for (int i = 0; i < bodies.length(); i++) {
			final String body = bodies.optString(i);
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (instance == PushAgent.this && pushIntentServiceClass != null) {
						context.startService(new Intent(context, pushIntentServiceClass).putExtra("body", body));
					}
				}
			});
		}
	}
}
