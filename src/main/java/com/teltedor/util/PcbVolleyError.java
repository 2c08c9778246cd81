/*
 * VolleyError subclass that carries the server's error type next to the message passed to
 * VolleyError.
 */
package com.teltedor.util;

import com.android.volley.VolleyError;

/**
 * 服务器返回的业务错误
 */
public class PcbVolleyError extends VolleyError {

	private static final long serialVersionUID = 1L;

	/**
	 * Set only in the constructor; there is no setter.
	 */
	private String errorType;

	public PcbVolleyError(String errorMsg, String errorType) {
		super(errorMsg);
		this.errorType = errorType;
	}

	public String getErrorType() {
		return errorType;
	}
}
