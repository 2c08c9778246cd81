/*
 * Stand-in for the Umeng push SDK (a push service that cannot be had here): records the ids of
 * clicked messages in this stand-in's SharedPreferences (key "clicked", a JSON array).
 */
package com.umeng.message;

import android.content.Context;
import android.content.SharedPreferences;

import com.umeng.message.entity.UMessage;

import org.json.JSONArray;

public class UTrack {
	private final Context context;

	private UTrack(Context context) {
		this.context = context.getApplicationContext();
	}

	public static UTrack getInstance(Context context) {
		return new UTrack(context);
	}

	/**
	 * Umeng reports the click to its servers, but here the id is only appended locally, repeats
	 * included.
	 */
	public synchronized void trackMsgClick(UMessage msg) {
		SharedPreferences sp = context.getSharedPreferences(PushAgent.PREFS, Context.MODE_PRIVATE);
		JSONArray clicked;
		try {
			clicked = new JSONArray(sp.getString("clicked", "[]"));
		} catch (Exception e) {
			clicked = new JSONArray();
		}
		clicked.put(msg.msg_id);
		sp.edit().putString("clicked", clicked.toString()).commit();
	}
}
