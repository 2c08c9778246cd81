/*
 * Stand-in for the Testin crash-report SDK (a reporting service that cannot be had here): its
 * log lines, written to Android's log.
 */
package com.testin.agent.base;

import android.util.Log;

public class Logger {
	public static void info(String tag, String msg) {
		Log.i(tag, msg);
	}

	public static void warn(String tag, String msg) {
		Log.w(tag, msg);
	}
}
