/*
 * Temporary route that records only its end point: departure time as yyyyMMddHHmm, end city id,
 * end coordinates scaled by one million and end name, all readable and writable.
 */
package com.teltedor.entity;

/**
 * 临时路线
 */
public class TempLine {

	/** yyyyMMddHHmm */
	private long departureTime;
	private int endCityId;
	/** 纬度×1e6 */
	private int endLat;
	/** 经度×1e6 */
	private int endLon;
	private String endName;

	/**
	 * Stored as a long because twelve digits exceed int's range of about 2.1 billion.
	 */
	public long getDepartureTime() {
		return departureTime;
	}

	public void setDepartureTime(long departureTime) {
		this.departureTime = departureTime;
	}

	public int getEndCityId() {
		return endCityId;
	}

	public void setEndCityId(int endCityId) {
		this.endCityId = endCityId;
	}

	public int getEndLat() {
		return endLat;
	}

	public void setEndLat(int endLat) {
		this.endLat = endLat;
	}

	public int getEndLon() {
		return endLon;
	}

	public void setEndLon(int endLon) {
		this.endLon = endLon;
	}

	public String getEndName() {
		return endName;
	}

	public void setEndName(String endName) {
		this.endName = endName;
	}
}
