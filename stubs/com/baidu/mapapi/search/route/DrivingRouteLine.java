/*
 * Stand-in for the Baidu map search SDK: one driving route, the straight line between its two ends,
 * with its length in metres.
 */
package com.baidu.mapapi.search.route;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DrivingRouteLine {

	private final List<LatLng> points;
	private final int distance;

	DrivingRouteLine(LatLng start, LatLng end, int distance) {
		List<LatLng> line = new ArrayList<LatLng>();
		line.add(start);
		line.add(end);
		this.points = Collections.unmodifiableList(line);
		this.distance = distance;
	}

	/** Metres. */
	public int getDistance() {
		return distance;
	}

	/** The points of the line, start first (drawn by DrivingRouteOverlay). */
	public List<LatLng> getPoints() {
		return points;
	}
}
