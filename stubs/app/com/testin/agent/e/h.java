/*
 * Stand-in for the crash SDK's logger (com.testin.agent.e.h).
 */
package com.testin.agent.e;

import android.util.Log;

public class h {

	public static void a(String message) {
		Log.w("TestinAgent", message);
	}
}
