/*
 * Stand-in for the Baidu map SDK's sample route overlay (a renderer): puts a driving route on a BaiduMap
 * as its line plus a start and an end marker, and centres the map on the route.
 */
package com.baidu.mapapi.overlayutil;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.PolylineOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.route.DrivingRouteLine;

import java.util.List;

public class DrivingRouteOverlay implements BaiduMap.OnMarkerClickListener {

	private final BaiduMap baiduMap;
	private DrivingRouteLine routeLine;

	public DrivingRouteOverlay(BaiduMap baiduMap) {
		this.baiduMap = baiduMap;
	}

	public void setData(DrivingRouteLine routeLine) {
		this.routeLine = routeLine;
	}

	/** Icon of the start marker; null draws the default. */
	public BitmapDescriptor getStartMarker() {
		return null;
	}

	/** Icon of the end marker; null draws the default. */
	public BitmapDescriptor getTerminalMarker() {
		return null;
	}

	public void addToMap() {
		if (baiduMap == null || routeLine == null) {
			return;
		}
		List<LatLng> points = routeLine.getPoints();
		baiduMap.addOverlay(new PolylineOptions().points(points));
		// A null icon goes into the marker as it is, and no default icon is put in its place.
		baiduMap.addOverlay(new MarkerOptions().position(points.get(0)).icon(getStartMarker()));
		baiduMap.addOverlay(new MarkerOptions().position(points.get(points.size() - 1))
				.icon(getTerminalMarker()));
	}

	/** Centres the map on the middle of the route. */
	public void zoomToSpan() {
		if (baiduMap == null || routeLine == null) {
			return;
		}
		List<LatLng> points = routeLine.getPoints();
		LatLng start = points.get(0);
		LatLng end = points.get(points.size() - 1);
		// Only the midpoint of the first and last points is used and the zoom is kept, e.g. (30.0,
		// 120.0) to (30.2, 120.4) centres on (30.1, 120.2); the real overlay fits the bounds of
		// all points.
		baiduMap.animateMapStatus(MapStatusUpdateFactory.newLatLng(new LatLng(
				(start.latitude + end.latitude) / 2, (start.longitude + end.longitude) / 2)));
	}

	@Override
	public boolean onMarkerClick(Marker marker) {
		return false;
	}
}
