/*
 * Serializable driver's vehicle, holding its car type and licence plate with read-only accessors.
 */
package com.teltedor.entity;

import java.io.Serializable;

/**
 * 司机的车辆
 */
public class Car implements Serializable {

	private static final long serialVersionUID = 1L;

	private CarType carType;
	/** 车牌号 */
	private String licence;

	public CarType getCarType() {
		return carType;
	}

	public String getLicence() {
		return licence;
	}
}
