/*
 * Stand-in for the crash SDK's thread (com.testin.agent.a.f) that CrashReporter.reportAsync starts:
 * it sends the report as a caught exception (kind 11) without the caller waiting.
 */
package com.testin.agent.a;

class f extends Thread {
	private final CrashReporter owner;
	private final int type;
	private final String log;
	private final String extra;

	f(CrashReporter owner, int type, String log, String extra) {
		this.owner = owner;
		this.type = type;
		this.log = log;
		this.extra = extra;
	}

	@Override
	public void run() {
		owner.send(com.testin.agent.e.a.a(owner.context, type, 11, "", log, extra));
	}
}
