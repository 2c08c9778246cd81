/*
 * Serializable carpool order that carries passenger and driver ids and users, route names, cities
 * and coordinates scaled by one million, departure time, journey, state, prices, payment deadline
 * and review flags. The route fields have setters so an order can be built locally, while ids,
 * state, prices and flags are read-only here. Two orders are equal exactly when their order ids
 * match, which lets hash-based collections drop duplicates.
 */
package com.teltedor.entity;

import java.io.Serializable;

/**
 * 订单
 */
public class OrderBook implements Serializable {

	private static final long serialVersionUID = 1L;

	private int orderId;
	private int passengerId;
	/** 司机接单前为 null */
	private Integer driverId;
	private User passenger;
	/** 司机接单前为 null */
	private User driver;
	private String startName;
	private String endName;
	/** 纬度×1e6 */
	private int startLat;
	/** 经度×1e6 */
	private int startLon;
	private int endLat;
	private int endLon;
	private int startCityId;
	private int endCityId;
	/** yyyyMMddHHmm */
	private long departureTime;
	/** 服务器返回的为公里，本地路线规划设置的为米 */
	private double journey;
	/** NEW, WAIT_PAYMENT, PAID, ONBOARD, COMPLETE, CANCEL */
	private String state;
	/** 订单金额(元) */
	private double orderPrice;
	/** 实付金额(元) */
	private String actualPrice;
	private String note;
	/** 等待支付的截止时间(毫秒) */
	private long endTimeOfWaitPayment;
	/** 司机是否已评价乘客 */
	private boolean drvCommentedPsg;
	/** 乘客是否已评价司机 */
	private boolean psgCommentedDrv;

	public int getOrderId() {
		return orderId;
	}

	public int getPassengerId() {
		return passengerId;
	}

	/**
	 * Returns an Integer, so unboxing it into an int before a driver has accepted the order throws
	 * a NullPointerException.
	 */
	public Integer getDriverId() {
		return driverId;
	}

	public User getPassenger() {
		return passenger;
	}

	public User getDriver() {
		return driver;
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

	/**
	 * Kept as a long because a twelve-digit yyyyMMddHHmm value is larger than int's maximum of
	 * about 2.1 billion.
	 */
	public long getDepartureTime() {
		return departureTime;
	}

	public void setDepartureTime(long departureTime) {
		this.departureTime = departureTime;
	}

	public double getJourney() {
		return journey;
	}

	/**
	 * The unit depends on the source: a server value of 12.5 means 12.5 km, while a locally
	 * planned 12500 means the same distance in metres.
	 */
	public void setJourney(double journey) {
		this.journey = journey;
	}

	public String getState() {
		return state;
	}

	public double getOrderPrice() {
		return orderPrice;
	}

	public String getActualPrice() {
		return actualPrice;
	}

	public String getNote() {
		return note;
	}

	public long getEndTimeOfWaitPayment() {
		return endTimeOfWaitPayment;
	}

	public boolean isDrvCommentedPsg() {
		return drvCommentedPsg;
	}

	public boolean isPsgCommentedDrv() {
		return psgCommentedDrv;
	}

	/**
	 * 同一订单号即为同一订单，列表据此去重
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		// instanceof also rejects null, so equals(null) returns false, and a subclass instance
		// with the same orderId compares equal.
		if (!(o instanceof OrderBook)) {
			return false;
		}
		return orderId == ((OrderBook) o).orderId;
	}

	@Override
	public int hashCode() {
		// Returns orderId itself, which stays consistent with equals: equal ids give equal hashes,
		// and order 42 hashes to 42.
		return orderId;
	}
}
