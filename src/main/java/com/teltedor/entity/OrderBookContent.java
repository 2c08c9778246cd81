/*
 * Reply envelope whose data payload is a single OrderBook.
 */
package com.teltedor.entity;

/**
 * data 为订单的返回结果
 */
public class OrderBookContent extends BaseContentInfo {

	private OrderBook data;

	public OrderBook getData() {
		return data;
	}
}
