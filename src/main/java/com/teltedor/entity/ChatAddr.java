/*
 * Location sent in a chat: a name plus latitude and longitude as longs scaled by one million; this
 * class has no getter for the name.
 */
package com.teltedor.entity;

/**
 * 聊天中发送的位置
 */
public class ChatAddr {

	private String name;
	/** 纬度×1e6 */
	private long lat;
	/** 经度×1e6 */
	private long lon;

	public void setName(String name) {
		this.name = name;
	}

	public long getLat() {
		return lat;
	}

	public void setLat(long lat) {
		this.lat = lat;
	}

	public long getLon() {
		return lon;
	}

	public void setLon(long lon) {
		this.lon = lon;
	}
}
