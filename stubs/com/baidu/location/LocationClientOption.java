/*
 * Stand-in for the Baidu location SDK (a device): the options a LocationClient is given; it keeps them.
 */
package com.baidu.location;

/**
 * The values are only stored, and no getter is offered for reading them back, unlike the real
 * option class.
 */
public class LocationClientOption {

	public enum LocationMode {
		Battery_Saving, Hight_Accuracy
	}

	private boolean openGps;
	private String coorType;
	private boolean isNeedAddress;
	private LocationMode locationMode;

	public void setOpenGps(boolean openGps) {
		this.openGps = openGps;
	}

	public void setCoorType(String coorType) {
		this.coorType = coorType;
	}

	public void setIsNeedAddress(boolean isNeedAddress) {
		this.isNeedAddress = isNeedAddress;
	}

	public void setLocationMode(LocationMode locationMode) {
		this.locationMode = locationMode;
	}
}
