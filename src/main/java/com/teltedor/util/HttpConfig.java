/*
 * Supplies the server base address: the pcb.serviceHost system property when it is set, otherwise
 * a fixed default.
 */
package com.teltedor.util;

/**
 * 服务器地址
 */
public class HttpConfig {

	/** 服务器地址，可由系统属性pcb.serviceHost指定 **/
	public static String getServiceHost() {
		return System.getProperty("pcb.serviceHost", "http://203.0.113.10:8080");
	}
}
