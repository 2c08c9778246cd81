/*
 * Carpool coin count and balance in yuan; only the balance has a getter.
 */
package com.teltedor.entity;

/**
 * 拼车币和余额
 */
public class MyPincheCoinAndBalance {

	/** 拼车币 */
	private int coin;
	/** 余额(元) */
	private double gold;

	public double getGold() {
		return gold;
	}
}
