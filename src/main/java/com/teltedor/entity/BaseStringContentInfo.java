/*
 * Reply envelope whose data payload is a plain string.
 */
package com.teltedor.entity;

/**
 * data 为字符串的返回结果
 */
public class BaseStringContentInfo extends BaseContentInfo {

	private String data;

	public String getData() {
		return data;
	}
}
