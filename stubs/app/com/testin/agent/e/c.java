/*
 * Stand-in for the crash SDK's network helper (com.testin.agent.e.c): whether a network is
 * connected, and the report server's URL for a path (a placeholder host that stubs/hosts points at
 * the replacement server).
 */
package com.testin.agent.e;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class c {

	public static boolean a(Context context) {
		if (context == null) {
			return false;
		}
		NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static String a(String path) {
		return "http://www.carrental.example" + path;
	}
}
