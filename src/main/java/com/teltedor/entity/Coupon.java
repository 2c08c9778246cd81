/*
 * Serializable, read-only coupon: id, type, description, face value and quota as yuan strings, and
 * a validity window running from validTime to invalidTime in milliseconds.
 */
package com.teltedor.entity;

import java.io.Serializable;

/**
 * 优惠券
 */
public class Coupon implements Serializable {

	private static final long serialVersionUID = 1L;

	private int couponId;
	/** COUPON_PRIVILEGE 或 COUPON_UNIVERSAL(普适券) */
	private String couponType;
	private String description;
	/** 面值(元) */
	private String faceValue;
	/** 额度(元) */
	private String quota;
	/** 生效时间(毫秒) */
	private long validTime;
	/** 失效时间(毫秒) */
	private long invalidTime;

	public int getCouponId() {
		return couponId;
	}

	public String getCouponType() {
		return couponType;
	}

	public String getDescription() {
		return description;
	}

	public String getFaceValue() {
		return faceValue;
	}

	public String getQuota() {
		return quota;
	}

	/**
	 * Nothing here compares either bound with the current time.
	 */
	public long getValidTime() {
		return validTime;
	}

	public long getInvalidTime() {
		return invalidTime;
	}
}
