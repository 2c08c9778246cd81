/*
 * Background service that starts a Baidu location client when created and asks it for a fix every
 * 30 seconds. Each fix is stored in Constant.mCurrentBdLocation and uploaded as an encrypted
 * coordinate pair. onDestroy removes the pending request and stops the client, which ends the
 * uploads. Binding is not supported, since onBind returns null.
 */
package com.teltedor.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.google.gson.reflect.TypeToken;
import com.teltedor.entity.JsonResult;
import com.teltedor.util.Constant;
import com.teltedor.util.DESUtil;
import com.teltedor.util.PcbRequest;
import com.teltedor.util.RequestCallback;
import com.teltedor.util.Util;

import java.util.HashMap;
import java.util.Map;

/**
 * 专车司机出车时定时上传位置，收车(服务停止)时结束
 */
public class LocationService extends Service {

	/** 上传间隔 */
	private static final long UPLOAD_INTERVAL = 30 * 1000;

	private Util util = Util.getInstance();

	private LocationClient mLocationClient;

	private Handler handler = new Handler();

	private Runnable mRequestLocation = new Runnable() {
		@Override
		public void run() {
			mLocationClient.requestLocation();
			// Reposting itself keeps the cycle going until onDestroy removes it.
			handler.postDelayed(this, UPLOAD_INTERVAL);
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mLocationClient = util.getLocationClient(this, new BDLocationListener() {
			@Override
			public void onReceiveLocation(BDLocation location) {
				if (location != null) {
					Constant.mCurrentBdLocation = location;
					uploadPosition(location);
				}
			}
		}, LocationClientOption.LocationMode.Battery_Saving);
		mLocationClient.start();
		handler.postDelayed(mRequestLocation, UPLOAD_INTERVAL);
	}

	private void uploadPosition(BDLocation location) {
		Map<String, String> params = new HashMap<String, String>();
		try {
			// Longitude comes first, and each value is scaled by one million and truncated, so
			// 116.404 and 39.915 become "116404000,39915000".
			params.put("currPoints", DESUtil.encryptPoint((int) (location.getLongitude() * 1E6) + ","
					+ (int) (location.getLatitude() * 1E6)));
		} catch (Exception e) {
			e.printStackTrace();
			// If encryption throws, this fix is skipped and no request is sent.
			return;
		}
		TypeToken<JsonResult<String>> token = new TypeToken<JsonResult<String>>() {};
		RequestCallback<String> callback = new RequestCallback<String>(this, token) {
			@Override
			public void onSuccess(String t, JsonResult<String> result) {
			}
		};
		// 后台服务不跳转登录
		callback.setAutoOperateUnlogin(false);
		new PcbRequest<String>("http://203.0.113.10:8080/logged/user/uploadPosition.do", params, callback);
	}

	@Override
	public void onDestroy() {
		// Callbacks are removed before the client stops, so a pending run cannot call
		// requestLocation on a stopped client.
		handler.removeCallbacks(mRequestLocation);
		mLocationClient.stop();
		super.onDestroy();
	}
}
