/*
 * Stand-in for the Testin crash-report SDK (a reporting service that cannot be had here): the
 * time of the report being made, and stack traces as text.
 */
package com.testin.agent.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public class CrashUtil {
	private static volatile long timestamp = System.currentTimeMillis();

	/** Sets the report time; null means now. */
	public static void updateTimestamp(Long time) {
		timestamp = time == null ? System.currentTimeMillis() : time;
	}

	public static long getTimestamp() {
		return timestamp;
	}

	public static String getStackTrace(Throwable t) {
		StringWriter out = new StringWriter();
		t.printStackTrace(new PrintWriter(out));
		return out.toString();
	}
}
