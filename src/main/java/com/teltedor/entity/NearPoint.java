/*
 * Read-only marker for a nearby driver, with coordinates scaled by one million and a username.
 */
package com.teltedor.entity;

/**
 * 附近的司机
 */
public class NearPoint {

	/** 纬度×1e6 */
	private int pointLat;
	/** 经度×1e6 */
	private int pointLon;
	private String username;

	public int getPointLat() {
		return pointLat;
	}

	public int getPointLon() {
		return pointLon;
	}

	public String getUsername() {
		return username;
	}
}
