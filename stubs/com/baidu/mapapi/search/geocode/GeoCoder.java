/*
 * Stand-in for the Baidu map search SDK: geocoding that answers from its input, on the main thread.
 * A reverse geocode names the point by its coordinates and lists it with four places 0.001° around it
 * (north, east, south, west), each named by its own coordinates. A geocode gives the point of the known
 * place the address names, in the city asked (see Place), else the point its coordinates name; else the
 * answer is RESULT_NOT_FOUND.
 */
package com.baidu.mapapi.search.geocode;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.Place;
import com.baidu.mapapi.search.core.PoiInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class GeoCoder {

	private static final double AROUND = 0.001;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private OnGetGeoCoderResultListener listener;
	private boolean destroyed;

	private GeoCoder() {
	}

	public static GeoCoder newInstance() {
		return new GeoCoder();
	}

	public void setOnGetGeoCodeResultListener(OnGetGeoCoderResultListener listener) {
		this.listener = listener;
	}

	public boolean reverseGeoCode(ReverseGeoCodeOption option) {
		LatLng point = option.location;
		List<PoiInfo> pois = null;
		if (point != null) {
			pois = new ArrayList<PoiInfo>();
			pois.add(poi(point.latitude, point.longitude));
			pois.add(poi(point.latitude + AROUND, point.longitude));
			pois.add(poi(point.latitude, point.longitude + AROUND));
			pois.add(poi(point.latitude - AROUND, point.longitude));
			pois.add(poi(point.latitude, point.longitude - AROUND));
		}
		final ReverseGeoCodeResult result = new ReverseGeoCodeResult(pois);
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (!destroyed && listener != null) {
					listener.onGetReverseGeoCodeResult(result);
				}
			}
		});
		return true;
	}

	public boolean geocode(GeoCodeOption option) {
		final GeoCodeResult result = new GeoCodeResult(
				option.address == null ? null : Place.find(option.address, option.city));
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (!destroyed && listener != null) {
					listener.onGetGeoCodeResult(result);
				}
			}
		});
		return true;
	}

	public void destroy() {
		destroyed = true;
	}

	private static PoiInfo poi(double latitude, double longitude) {
		PoiInfo info = new PoiInfo();
		info.location = new LatLng(latitude, longitude);
		info.name = String.format(Locale.US, "%.6f,%.6f", latitude, longitude);
		info.address = String.format(Locale.US, "纬度%.6f 经度%.6f", latitude, longitude);
		return info;
	}
}
