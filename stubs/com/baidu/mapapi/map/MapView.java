/*
 * Stand-in for the Baidu map SDK (a renderer): a plain view holding a BaiduMap; nothing is drawn.
 * Touches on it go to the map's OnMapTouchListener.
 */
package com.baidu.mapapi.map;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class MapView extends View {

	private final BaiduMap map;
	private boolean zoomControlsShown = true;

	public MapView(Context context) {
		this(context, new BaiduMap());
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.map = new BaiduMap();
	}

	MapView(Context context, BaiduMap map) {
		super(context);
		this.map = map;
	}

	public BaiduMap getMap() {
		return map;
	}

	public void showZoomControls(boolean show) {
		this.zoomControlsShown = show;
	}

	/**
	 * Lifecycle calls do nothing here, unlike the real view, which needs them to pause and resume
	 * its drawing.
	 */
	public void onResume() {
	}

	public void onPause() {
	}

	public void onDestroy() {
		map.destroy();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		map.dispatchTouch(event);
		return true;
	}
}
