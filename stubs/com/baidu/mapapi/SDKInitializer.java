/*
 * Stand-in for the Baidu map SDK (a renderer): start-up of the SDK. The stand-in needs no set-up.
 */
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {

	/**
	 * Does nothing here; the real SDK loads its native libraries and starts its key check.
	 */
	public static void initialize(Context context) {
	}
}
