/*
 * Sets up the app when the process starts. It stores itself in a static field and prepares the
 * shared request queue, cookie handling, image loader, map SDK, local database, version name and
 * crash handler. It also keeps a list of live activities: BaseActivity adds to it in onCreate and
 * removes from it in onDestroy, so exit can finish them all at once.
 */
package com.teltedor;

import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageManager;

import com.activeandroid.ActiveAndroid;
import com.android.volley.toolbox.Volley;
import com.baidu.mapapi.SDKInitializer;
import com.teltedor.loadimage.ImageLoader;
import com.teltedor.util.Constant;
import com.teltedor.util.PcbRequest;
import com.teltedor.util.Util;
import com.testin.agent.crash.CrashHandler;

import java.util.LinkedList;
import java.util.List;

/**
 * 拼车 Application
 */
public class CarSharingApplication extends Application {

	/**
	 * Assigned in onCreate, so Instance() returns null until then; BaseActivity checks for that
	 * null before registering.
	 */
	private static CarSharingApplication instance;

	// 打开的Activity，由BaseActivity登记，退出时统一关闭
	private List<Activity> activityList = new LinkedList<Activity>();

	public static CarSharingApplication Instance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		// 请求队列
		Util.mQueue = Volley.newRequestQueue(this);
		// cookie
		PcbRequest.initCookie(this);
		// 图片加载
		ImageLoader.getInstance().init(this);
		// 百度地图
		SDKInitializer.initialize(this);
		// 本地数据库
		ActiveAndroid.initialize(this);
		// 本地版本号
		try {
			Constant.sLocalVersionName = getPackageManager().getPackageInfo(
					getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// 崩溃收集
		Thread.setDefaultUncaughtExceptionHandler(CrashHandler.getInstance(this));
	}

	/**
	 * 登记打开的Activity
	 */
	public void addActivity(Activity activity) {
		activityList.add(activity);
	}

	/**
	 * 移除已关闭的Activity
	 */
	public void removeActivity(Activity activity) {
		activityList.remove(activity);
	}

	/**
	 * 退出程序：关闭所有打开的Activity
	 */
	public void exit(Activity activity) {
		// Loops over a copy so the loop is not disturbed if activityList changes while activities
		// are being finished.
		for (Activity a : new LinkedList<Activity>(activityList)) {
			if (!a.isFinishing()) {
				a.finish();
			}
		}
		activityList.clear();
		// The calling activity is finished as well, in case it was never registered or was already
		// finishing when the loop reached it.
		if (activity != null && !activity.isFinishing()) {
			activity.finish();
		}
	}
}
