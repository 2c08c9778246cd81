/*
 * Stand-in for the Umeng push SDK (a push service that cannot be had here): registering makes a
 * 44-character device token once, keeps it in this stand-in's SharedPreferences and hands it to
 * the register callback on the main thread. Pushes are delivered to the intent service class
 * kept here as an Intent whose "body" extra is the message JSON (see {@link UmengBaseIntentService}).
 */
package com.umeng.message;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import java.security.SecureRandom;

public class PushAgent {
	static final String PREFS = "umeng_push_standin";
	static final String KEY_TOKEN = "device_token";

	private static PushAgent instance;

	private final Context context;
	private Class<?> pushIntentServiceClass;
	private IUmengRegisterCallback registerCallback;

	private PushAgent(Context context) {
		this.context = context.getApplicationContext();
	}

	public static synchronized PushAgent getInstance(Context context) {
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

	/** Registers this device (once) and calls back with the token, as the service answers later. */
	public void enable(IUmengRegisterCallback callback) {
		registerCallback = callback;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				String token = register();
				if (registerCallback != null) {
					registerCallback.onRegistered(token);
				}
			}
		});
	}

	private String register() {
		SharedPreferences sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		String token = sp.getString(KEY_TOKEN, "");
		if (token.length() != 44) {
			byte[] bytes = new byte[33];// 33 bytes -> 44 base64 characters
			new SecureRandom().nextBytes(bytes);
			token = Base64.encodeToString(bytes, Base64.NO_WRAP | Base64.URL_SAFE);
			sp.edit().putString(KEY_TOKEN, token).commit();
		}
		return token;
	}
}
