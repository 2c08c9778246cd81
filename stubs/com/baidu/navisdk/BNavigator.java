/*
 * Stand-in for the Baidu navigation SDK's navigator (a renderer): for the Bundle that
 * BaiduNaviManager.launchNavigator handed out, init gives a plain view naming the two ends by their
 * coordinates; the lifecycle calls pass through, and onBackPressed ends the navigation and finishes
 * the activity given to init.
 */
package com.baidu.navisdk;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import java.util.Locale;

public class BNavigator {

	static final String START_LON = "start_lon";
	static final String START_LAT = "start_lat";
	static final String START_NAME = "start_name";
	static final String END_LON = "end_lon";
	static final String END_LAT = "end_lat";
	static final String END_NAME = "end_name";

	private static final BNavigator INSTANCE = new BNavigator();

	private Activity activity;
	private boolean resumed;

	private BNavigator() {
	}

	public static BNavigator getInstance() {
		return INSTANCE;
	}

	public View init(Activity activity, Bundle configParams) {
		this.activity = activity;
		TextView view = new TextView(activity);
		view.setGravity(Gravity.CENTER);
		if (configParams != null && configParams.containsKey(START_LAT) && configParams.containsKey(END_LAT)) {
			view.setText(String.format(Locale.US, "起点：%s 纬度%.6f 经度%.6f\n终点：%s 纬度%.6f 经度%.6f",
					name(configParams.getString(START_NAME)), configParams.getDouble(START_LAT),
					configParams.getDouble(START_LON), name(configParams.getString(END_NAME)),
					configParams.getDouble(END_LAT), configParams.getDouble(END_LON)));
		}
		return view;
	}

	/**
	 * These calls only set a flag, with no map or voice guidance to pause or resume, as the SDK's
	 * navigator has.
	 */
	public void onResume() {
		resumed = true;
	}

	public void onPause() {
		resumed = false;
	}

	public void onDestroy() {
		resumed = false;
		activity = null;
	}

	public void onBackPressed() {
		Activity host = activity;
		onDestroy();
		if (host != null) {
			host.finish();
		}
	}

	private static String name(String name) {
		return name != null ? name : "";
	}
}
