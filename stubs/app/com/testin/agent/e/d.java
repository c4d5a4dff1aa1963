/*
 * Stand-in for the crash SDK's settings (com.testin.agent.e.d): the report timeout, and the report
 * policy (0 send now, 1 store only), which stores while no network is connected.
 */
package com.testin.agent.e;

import android.content.Context;

public class d {

	/** In milliseconds. */
	public static int f(Context context) {
		return 20 * 1000;
	}

	public static int b(Context context) {
		return c.a(context) ? 0 : 1;
	}
}
