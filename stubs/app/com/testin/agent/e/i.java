/*
 * Stand-in for the crash SDK's utilities (com.testin.agent.e.i): Wi-Fi state, time, stack trace
 * text and permission check.
 */
package com.testin.agent.e;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class i {

	/** Whether the agent's context (a.h.b) is on a connected Wi-Fi network. */
	public static boolean h() {
		Context context = com.testin.agent.a.h.b;
		if (context == null) {
			return false;
		}
		NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	/** The time in milliseconds as text; now for null. */
	public static String a(Long time) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(time != null ? time : System.currentTimeMillis()));
	}

	public static String a(Throwable throwable) {
		StringWriter text = new StringWriter();
		throwable.printStackTrace(new PrintWriter(text));
		return text.toString();
	}

	public static boolean a(Context context, String permission) {
		return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
	}
}
