/*
 * Outer envelope of every server reply, with a success flag plus error type and message;
 * subclasses add the typed data field.
 */
package com.teltedor.entity;

/**
 * 服务器返回的外层结构：{"success","errorType","errorMsg","data"}
 */
public class BaseContentInfo {

	private boolean success;
	private String errorType;
	private String errorMsg;

	public boolean isSuccess() {
		return success;
	}

	public String getErrorType() {
		return errorType;
	}

	public String getErrorMsg() {
		return errorMsg;
	}
}
