/*
 * Worker for reportSync that builds a report from its type, log and extra, then, by the value of
 * com.testin.agent.e.d.b, either sends it through the owner or only stores it.
 */
package com.testin.agent.a;

class ErrorReportThread extends Thread {
	final int type;
	final String message;
	final String extra;
	private final CrashReporter owner;

	ErrorReportThread(CrashReporter owner, int type, String log, String extra) {
		super();
		this.owner = owner;
		this.type = type;
		this.message = log;
		this.extra = extra;
	}

	public void run() {
		com.testin.agent.b.a exception = com.testin.agent.e.a.a(owner.context, type, 10, "", message, extra);
		
		switch (com.testin.agent.e.d
				.b(owner.context)) {
		// report now
		case 0:
			owner.send(exception);
			break;
		case 1:
			/*
			 * store locally only
			 */
			try {
				com.testin.agent.e.a.a(
						owner.context, exception);
			} catch (Exception ex) {
				CrashReporter.logException(ex);
			}
			finally{
				// Set in finally so reportSync stops waiting even if storing throws.
				owner.done = true;
			}
			break;
		default:
			break;
		}

		super.run();
	}
}
