/*
 * Stand-in for the Baidu map SDK (a renderer): the map's centre and zoom level.
 */
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public class MapStatus {

	/** Centre of the map; null until something moves the map to a point. */
	public final LatLng target;
	final float zoom;

	MapStatus(LatLng target, float zoom) {
		this.target = target;
		this.zoom = zoom;
	}

	public static class Builder {

		private float zoom = Float.NaN;

		public Builder zoom(float zoom) {
			this.zoom = zoom;
			return this;
		}

		/** A status that leaves what it does not set (here the centre) as it is. */
		public MapStatus build() {
			return new MapStatus(null, zoom);
		}
	}
}
