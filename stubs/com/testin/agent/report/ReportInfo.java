/*
 * Stand-in for the Testin crash-report SDK (a reporting service that cannot be had here): one
 * report, the error's stack trace with the device it happened on and the time. Type 10 is a
 * crash, 11 an exception the app reported.
 */
package com.testin.agent.report;

import android.content.Context;

import com.testin.agent.util.CrashUtil;
import com.testin.agent.util.DeviceInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class ReportInfo {
	public static final int TYPE_CRASH = 10;
	public static final int TYPE_EXCEPTION = 11;

	private final int type;
	private final int errorType;
	private final String errorStack;
	private final String bcInfo;
	private final long time;
	private final JSONObject device;

	public ReportInfo(Context context, int type, int errorType, String errorStack, String bcInfo) {
		this.type = type;
		this.errorType = errorType;
		this.errorStack = errorStack;
		this.bcInfo = bcInfo;
		this.time = CrashUtil.getTimestamp();
		this.device = DeviceInfo.describe(context);
	}

	public int getType() {
		return type;
	}

	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		try {
			json.put("reportType", type);
			json.put("errorType", errorType);
			json.put("stack", errorStack);
			json.put("bcInfo", bcInfo);
			json.put("time", time);
			json.put("device", device);
		} catch (JSONException e) {
			// only a non-finite number throws, and none is put
		}
		return json;
	}
}
