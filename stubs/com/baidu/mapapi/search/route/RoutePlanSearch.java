/*
 * Stand-in for the Baidu map search SDK: route planning that answers from its input, on the main
 * thread. A driving route is the straight line between the two ends, its length the great-circle
 * (haversine) distance in metres. Without both ends the answer is RESULT_NOT_FOUND.
 */
package com.baidu.mapapi.search.route;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class RoutePlanSearch {

	private static final double EARTH_RADIUS_M = 6371000.0;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private OnGetRoutePlanResultListener listener;
	private boolean destroyed;

	private RoutePlanSearch() {
	}

	public static RoutePlanSearch newInstance() {
		return new RoutePlanSearch();
	}

	public void setOnGetRoutePlanResultListener(OnGetRoutePlanResultListener listener) {
		this.listener = listener;
	}

	/**
	 * The policy in the option is ignored, unlike the SDK, where it steers which road route is
	 * chosen; here the only answer is one straight line between the two ends.
	 */
	public boolean drivingSearch(DrivingRoutePlanOption option) {
		List<DrivingRouteLine> lines = null;
		if (option.from != null && option.from.location != null && option.to != null
				&& option.to.location != null) {
			LatLng start = option.from.location;
			LatLng end = option.to.location;
			int distance = (int) Math.round(haversine(start, end));
			lines = new ArrayList<DrivingRouteLine>();
			lines.add(new DrivingRouteLine(start, end, distance));
		}
		final DrivingRouteResult result = new DrivingRouteResult(lines);
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (!destroyed && listener != null) {
					listener.onGetDrivingRouteResult(result);
				}
			}
		});
		return true;
	}

	public void destroy() {
		destroyed = true;
	}

	private static double haversine(LatLng a, LatLng b) {
		double lat1 = Math.toRadians(a.latitude);
		double lat2 = Math.toRadians(b.latitude);
		double dLat = lat2 - lat1;
		double dLon = Math.toRadians(b.longitude - a.longitude);
		double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 2 * EARTH_RADIUS_M * Math.asin(Math.min(1.0, Math.sqrt(h)));
	}
}
