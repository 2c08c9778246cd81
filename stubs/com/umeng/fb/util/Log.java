/*
 * Stand-in for the Umeng feedback SDK (a service that cannot be had here): its logging switch.
 */
package com.umeng.fb.util;

public class Log {
	public static boolean LOG = false;
}
