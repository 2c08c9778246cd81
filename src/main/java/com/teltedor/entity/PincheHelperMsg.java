/*
 * Read-only carpool helper notice: type, text, creation time in milliseconds and an expand string
 * that is read as a link or an order id depending on the type.
 */
package com.teltedor.entity;

/**
 * 拼车小助手消息
 */
public class PincheHelperMsg {

	/** ORDER_NEW, ORDER_PAID, ORDER_COMPLETE, ORDER_CANCEL, ACTIVITY, NOTICE 等 */
	private String type;
	private String content;
	/** 毫秒 */
	private long createTime;
	/** ACTIVITY 为链接，订单类消息为订单号 */
	private String expand;

	public String getType() {
		return type;
	}

	public String getContent() {
		return content;
	}

	public long getCreateTime() {
		return createTime;
	}

	public String getExpand() {
		return expand;
	}
}
