/*
 * Stand-in for the Testin crash-report SDK (a reporting service that cannot be had here): the
 * network state and the report server's address. The server is a setting: the Java system
 * property "testin.host", else the app's own server setting "pcb.serviceHost"
 * (e.g. http://127.0.0.1:8080); with neither set there is no server and reports are stored.
 */
package com.testin.agent.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtil {
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/** host + path, or null when no report server is set. */
	public static String buildUrl(String path) {
		String host = System.getProperty("testin.host");
		if (host == null || host.isEmpty()) {
			host = System.getProperty("pcb.serviceHost");
		}
		if (host == null || host.isEmpty()) {
			return null;
		}
		if (!host.contains("://")) {
			host = "http://" + host;
		}
		if (host.endsWith("/")) {
			host = host.substring(0, host.length() - 1);
		}
		return host + path;
	}
}
