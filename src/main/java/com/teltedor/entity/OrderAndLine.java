/*
 * Serializable, read-only entry in a driver's match list. The type field says whether it is a
 * passenger order or a commute line. It holds the passenger name, rating, phone and note, the
 * route names, the distance in kilometres and the departure time.
 */
package com.teltedor.entity;

import java.io.Serializable;

/**
 * 司机看到的一条顺路信息：乘客的订单(ORDER)或乘客的常用路线(COMMONLINE)
 */
public class OrderAndLine implements Serializable {

	private static final long serialVersionUID = 1L;

	private int lineAndOrderId;
	/** ORDER 或 COMMONLINE */
	private String type;
	private int userId;
	private String userName;
	private String startName;
	private String endName;
	/** ORDER 为 yyyyMMddHHmm，COMMONLINE 为 HHmm */
	private long dTime;
	/** 公里 */
	private double journey;
	private float starAsPassenger;
	private String tel;
	private String note;

	public int getLineAndOrderId() {
		return lineAndOrderId;
	}

	public String getType() {
		return type;
	}

	public int getUserId() {
		return userId;
	}

	public String getUserName() {
		return userName;
	}

	public String getStartName() {
		return startName;
	}

	public String getEndName() {
		return endName;
	}

	/**
	 * Decode by type first: a COMMONLINE value such as 730 means 07:30, while an ORDER value puts
	 * year, month and day ahead of the hour and minute.
	 */
	public long getdTime() {
		return dTime;
	}

	public double getJourney() {
		return journey;
	}

	public float getStarAsPassenger() {
		return starAsPassenger;
	}

	public String getTel() {
		return tel;
	}

	public String getNote() {
		return note;
	}
}
