/*
 * Stand-in for the Baidu map SDK (a renderer): keeps what it is given (overlays, map status, my-location
 * data and configuration, info window, UI settings, listeners); nothing is drawn. A status change
 * reaches the OnMapStatusChangeListener and a set OnMapLoadedCallback is called, both on the main thread.
 */
package com.baidu.mapapi.map;

import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BaiduMap {

	public static final int MAP_TYPE_NORMAL = 1;

	public interface OnMapLoadedCallback {
		void onMapLoaded();
	}

	public interface OnMapStatusChangeListener {
		void onMapStatusChangeStart(MapStatus status);

		void onMapStatusChange(MapStatus status);

		void onMapStatusChangeFinish(MapStatus status);
	}

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface OnMapTouchListener {
		void onTouch(MotionEvent event);
	}

	public interface OnMapClickListener {
		void onMapClick(LatLng point);

		boolean onMapPoiClick(MapPoi poi);
	}

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final UiSettings uiSettings = new UiSettings();
	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private MapStatus mapStatus = new MapStatus(null, 12f);
	private int mapType = MAP_TYPE_NORMAL;
	private boolean myLocationEnabled;
	private MyLocationData myLocationData;
	private MyLocationConfiguration myLocationConfiguration;
	private InfoWindow infoWindow;
	private OnMapStatusChangeListener onMapStatusChangeListener;
	private OnMarkerClickListener onMarkerClickListener;
	private OnMapTouchListener onMapTouchListener;
	private OnMapClickListener onMapClickListener;
	private boolean destroyed;

	BaiduMap() {
	}

	public void setMyLocationEnabled(boolean enabled) {
		this.myLocationEnabled = enabled;
	}

	public void setMyLocationData(MyLocationData data) {
		this.myLocationData = data;
	}

	public void setMyLocationConfigeration(MyLocationConfiguration configuration) {
		this.myLocationConfiguration = configuration;
	}

	public void setMapType(int mapType) {
		this.mapType = mapType;
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public MapStatus getMapStatus() {
		return mapStatus;
	}

	public void setMapStatus(MapStatusUpdate update) {
		changeStatus(update);
	}

	public void animateMapStatus(MapStatusUpdate update) {
		changeStatus(update);
	}

	/**
	 * Both setMapStatus and animateMapStatus switch at once and fire start, change and finish
	 * together in one posted run; the real map animates the move and spreads these calls over it.
	 */
	private void changeStatus(MapStatusUpdate update) {
		final MapStatus status = update.applyTo(mapStatus);
		mapStatus = status;
		handler.post(new Runnable() {
			@Override
			public void run() {
				OnMapStatusChangeListener listener = onMapStatusChangeListener;
				if (destroyed || listener == null) {
					return;
				}
				listener.onMapStatusChangeStart(status);
				listener.onMapStatusChange(status);
				listener.onMapStatusChangeFinish(status);
			}
		});
	}

	public Overlay addOverlay(OverlayOptions options) {
		Overlay overlay = options.createOverlay();
		overlays.add(overlay);
		return overlay;
	}

	/** The overlays added so far, in order (read-only). */
	public List<Overlay> getOverlays() {
		return Collections.unmodifiableList(overlays);
	}

	public void showInfoWindow(InfoWindow infoWindow) {
		this.infoWindow = infoWindow;
	}

	public void hideInfoWindow() {
		this.infoWindow = null;
	}

	public void setOnMapStatusChangeListener(OnMapStatusChangeListener listener) {
		this.onMapStatusChangeListener = listener;
	}

	/**
	 * The callback is not kept: it runs on the next main-thread turn because nothing here loads,
	 * whereas the real map waits until its first drawing is done.
	 */
	public void setOnMapLoadedCallback(final OnMapLoadedCallback callback) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (!destroyed && callback != null) {
					callback.onMapLoaded();
				}
			}
		});
	}

	/**
	 * Marker clicks and map clicks are never dispatched here, so these two listeners are only
	 * stored; the real map calls them on taps.
	 */
	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		this.onMarkerClickListener = listener;
	}

	public void setOnMapTouchListener(OnMapTouchListener listener) {
		this.onMapTouchListener = listener;
	}

	public void setOnMapClickListener(OnMapClickListener listener) {
		this.onMapClickListener = listener;
	}

	void dispatchTouch(MotionEvent event) {
		if (!destroyed && onMapTouchListener != null) {
			onMapTouchListener.onTouch(event);
		}
	}

	void destroy() {
		destroyed = true;
	}
}
