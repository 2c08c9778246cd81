/*
 * Stand-in for the Baidu navigation SDK: initEngine starts the engine and, as a stand-in for a key check,
 * always refuses the key (engine start, engine success, key check status 1, on the main thread); launchNavigator hands the listener's
 * onJumpToNavigator a Bundle holding the first and last point, on the main thread, for BNavigator.init
 * to show.
 */
package com.baidu.navisdk;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.baidu.lbsapi.auth.LBSAuthManagerListener;

import java.util.List;

public class BaiduNaviManager {

	public interface OnStartNavigationListener {
		void onJumpToNavigator(Bundle configParams);

		void onJumpToDownloader();
	}

	private static final BaiduNaviManager INSTANCE = new BaiduNaviManager();

	private final Handler handler = new Handler(Looper.getMainLooper());

	private BaiduNaviManager() {
	}

	public static BaiduNaviManager getInstance() {
		return INSTANCE;
	}

	/**
	 * The activity and sdcardDir are ignored here, while the SDK's engine keeps its data under
	 * sdcardDir.
	 */
	public void initEngine(Activity activity, String sdcardDir,
			final BNaviEngineManager.NaviEngineInitListener engineListener,
			final LBSAuthManagerListener authListener) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (engineListener != null) {
					engineListener.engineInitStart();
					engineListener.engineInitSuccess();
				}
				if (authListener != null) {
					authListener.onAuthResult(1, "key无效");
				}
			}
		});
	}

	/**
	 * The activity, preference, realNavigation and mode arguments are ignored, and so are points
	 * between the first and last; the SDK uses them to plan the route, choose real or simulated
	 * guidance and pass via points.
	 */
	public void launchNavigator(Activity activity, List<BNaviPoint> points, int preference,
			boolean realNavigation, int mode, final OnStartNavigationListener listener) {
		if (points == null || points.size() < 2 || listener == null) {
			return;
		}
		BNaviPoint start = points.get(0);
		BNaviPoint end = points.get(points.size() - 1);
		final Bundle bundle = new Bundle();
		bundle.putDouble(BNavigator.START_LON, start.longitude);
		bundle.putDouble(BNavigator.START_LAT, start.latitude);
		bundle.putString(BNavigator.START_NAME, start.name);
		bundle.putDouble(BNavigator.END_LON, end.longitude);
		bundle.putDouble(BNavigator.END_LAT, end.latitude);
		bundle.putString(BNavigator.END_NAME, end.name);
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onJumpToNavigator(bundle);
			}
		});
	}
}
