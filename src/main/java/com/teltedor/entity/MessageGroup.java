/*
 * Read-only group info: name, creation time in milliseconds, notification flag, owner driver id
 * and the passengers' user ids.
 */
package com.teltedor.entity;

/**
 * 群组信息
 */
public class MessageGroup {

	/** 群名称 */
	private String gname;
	/** 毫秒 */
	private long createTime;
	/** 是否接收群消息通知 */
	private boolean notify;
	/** 群主(司机) */
	private int driverId;
	/** 群成员(乘客)的用户 id */
	private int[] passengers;

	public String getGname() {
		return gname;
	}

	public long getCreateTime() {
		return createTime;
	}

	public boolean getNotify() {
		return notify;
	}

	public int getDriverId() {
		return driverId;
	}

	/**
	 * Returns the internal array itself, so changes the caller makes to it also change this
	 * object.
	 */
	public int[] getPassengers() {
		return passengers;
	}
}
