/*
 * Stand-in for the Baidu map SDK (a renderer): the description of a line through points (used by the
 * DrivingRouteOverlay stand-in).
 */
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class PolylineOptions extends OverlayOptions {

	private List<LatLng> points = new ArrayList<LatLng>();

	public PolylineOptions points(List<LatLng> points) {
		// Any number of points is accepted here, while the real SDK refuses a line of fewer than
		// two points.
		this.points = new ArrayList<LatLng>(points);
		return this;
	}

	@Override
	Overlay createOverlay() {
		return new Polyline(points);
	}
}
