/*
 * Stand-in for the Baidu navigation SDK: one end of a navigation (longitude, latitude, name); it keeps
 * the values.
 */
package com.baidu.navisdk;

public class BNaviPoint {

	public enum CoordinateType {
		BD09LL
	}

	final double longitude;
	final double latitude;
	final String name;
	final CoordinateType coordinateType;

	public BNaviPoint(double longitude, double latitude, String name, CoordinateType coordinateType) {
		this.longitude = longitude;
		this.latitude = latitude;
		this.name = name;
		this.coordinateType = coordinateType;
	}
}
