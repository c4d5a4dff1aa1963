/*
 * Stand-in for the crash SDK's globals (com.testin.agent.a.h) that CrashReporter reads: the agent's
 * settings (a) and the app's context (b), which whoever starts the agent sets.
 */
package com.testin.agent.a;

import android.content.Context;

public class h {
	public static Config a = new Config();
	public static Context b;

	public static class Config {
		/** Reports go out on any connected network, not only on Wi-Fi. */
		public boolean isReportOnlyWifi() {
			return false;
		}
	}
}
