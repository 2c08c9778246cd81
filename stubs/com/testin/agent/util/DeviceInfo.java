/*
 * Stand-in for the Testin crash-report SDK (a reporting service that cannot be had here): what a
 * report says about the device and the app, and how long a send may take.
 */
package com.testin.agent.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

import org.json.JSONObject;

public class DeviceInfo {
	/** Connect and read timeout of a report upload, in ms. */
	public static int getTimeout(Context context) {
		return 10 * 1000;
	}

	public static JSONObject describe(Context context) {
		JSONObject json = new JSONObject();
		try {
			json.put("model", Build.MODEL);
			json.put("manufacturer", Build.MANUFACTURER);
			json.put("osVersion", Build.VERSION.RELEASE);
			json.put("sdkInt", Build.VERSION.SDK_INT);
			json.put("package", context.getPackageName());
			PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			json.put("versionName", pi.versionName);
			json.put("versionCode", pi.versionCode);
		} catch (Exception e) {
			// the app's version is left out
		}
		return json;
	}
}
