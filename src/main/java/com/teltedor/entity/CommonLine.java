/*
 * Commuting route set by a user, holding on-duty and off-duty times as HHmm integers, start and
 * end names, city ids, coordinates scaled by one million, the route length in metres and a
 * route-points string. Every field can be set except journey and pts, which have getters only, so
 * this class gives no way to set those two directly.
 */
package com.teltedor.entity;

/**
 * 常用路线(上下班路线)
 */
public class CommonLine {

	/** 上班时间 HHmm，如 730 */
	private int onDutyTime;
	/** 下班时间 HHmm，如 1830 */
	private int offDutyTime;
	private String startName;
	private String endName;
	private int startCityId;
	private int endCityId;
	/** 纬度×1e6 */
	private int startLat;
	/** 经度×1e6 */
	private int startLon;
	private int endLat;
	private int endLon;
	/** 路线长度(米) */
	private double journey;
	/** 路线点 */
	private String pts;

	/**
	 * HHmm packs hours and minutes into one int: 1830 / 100 gives 18 hours and 1830 % 100 gives 30
	 * minutes, and 730 carries no leading zero.
	 */
	public int getOnDutyTime() {
		return onDutyTime;
	}

	public void setOnDutyTime(int onDutyTime) {
		this.onDutyTime = onDutyTime;
	}

	public int getOffDutyTime() {
		return offDutyTime;
	}

	public void setOffDutyTime(int offDutyTime) {
		this.offDutyTime = offDutyTime;
	}

	public String getStartName() {
		return startName;
	}

	public void setStartName(String startName) {
		this.startName = startName;
	}

	public String getEndName() {
		return endName;
	}

	public void setEndName(String endName) {
		this.endName = endName;
	}

	public int getStartCityId() {
		return startCityId;
	}

	public void setStartCityId(int startCityId) {
		this.startCityId = startCityId;
	}

	public int getEndCityId() {
		return endCityId;
	}

	public void setEndCityId(int endCityId) {
		this.endCityId = endCityId;
	}

	public int getStartLat() {
		return startLat;
	}

	public void setStartLat(int startLat) {
		this.startLat = startLat;
	}

	public int getStartLon() {
		return startLon;
	}

	public void setStartLon(int startLon) {
		this.startLon = startLon;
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

	public double getJourney() {
		return journey;
	}

	/**
	 * The route points stay one raw string, and nothing in this class parses it.
	 */
	public String getPts() {
		return pts;
	}
}
