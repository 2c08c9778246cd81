/*
 * Serializable car model with a display name and a per-kilometre price in fen, so 250 means 2.50
 * yuan per km.
 */
package com.teltedor.entity;

import java.io.Serializable;

/**
 * 车型
 */
public class CarType implements Serializable {

	private static final long serialVersionUID = 1L;

	private String carTypeName;
	/** 每公里单价，单位：分 */
	private long unitPrice;

	public String getCarTypeName() {
		return carTypeName;
	}

	public long getUnitPrice() {
		return unitPrice;
	}
}
