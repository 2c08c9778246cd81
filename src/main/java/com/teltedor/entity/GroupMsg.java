/*
 * Inherits PrivateMsg's Interfaces.Msg behaviour, and driverId can be set but not read here.
 */
package com.teltedor.entity;

/**
 * 群消息：私信的字段加群主
 */
public class GroupMsg extends PrivateMsg {

	/** 群主(司机) */
	private int driverId;

	public void setDriverId(int driverId) {
		this.driverId = driverId;
	}
}
