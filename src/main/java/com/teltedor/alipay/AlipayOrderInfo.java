/*
 * Serializable holder for an Alipay payment order: order number, amount in yuan kept as a string,
 * body and subject, all set and read through plain accessors.
 */
package com.teltedor.alipay;

import java.io.Serializable;

/**
 * 支付宝支付的订单信息
 */
public class AlipayOrderInfo implements Serializable {

	/**
	 * Fixed serial version, so serialized instances stay readable as long as the fields are
	 * unchanged.
	 */
	private static final long serialVersionUID = 1L;

	/** 支付单号 */
	private String orderId;
	/** 金额(元) */
	private String price;
	private String body;
	private String subject;

	public String getOrderId() {
		return orderId;
	}

	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}

	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}
}
