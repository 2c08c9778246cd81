/*
 * Stand-in for the Baidu map SDK (a renderer): the map's gesture and compass switches; it keeps them.
 */
package com.baidu.mapapi.map;

public class UiSettings {

	private boolean compassEnabled = true;
	private boolean overlookingGesturesEnabled = true;
	private boolean rotateGesturesEnabled = true;

	UiSettings() {
	}

	public void setCompassEnabled(boolean enabled) {
		this.compassEnabled = enabled;
	}

	public void setOverlookingGesturesEnabled(boolean enabled) {
		this.overlookingGesturesEnabled = enabled;
	}

	public void setRotateGesturesEnabled(boolean enabled) {
		this.rotateGesturesEnabled = enabled;
	}
}
