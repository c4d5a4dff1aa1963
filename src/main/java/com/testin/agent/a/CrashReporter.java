/*
 * Reports crashes and errors from one process-wide instance, bound to the first context passed to
 * getInstance and to the default handler in place at that moment. reportSync clears done, starts
 * an ErrorReportThread and polls until done is set again. That thread hands its report to send,
 * which posts it together with any cached earlier request. send falls back to local storage when
 * offline, when wifi-only reporting lacks wifi, or when a post fails. uncaughtException reports
 * synchronously, then passes the crash to the static handler or to the captured default handler.
 */
package com.testin.agent.a;

import android.content.Context;
import android.text.TextUtils;

import com.testin.agent.TestinUncaughtExceptionHandler;
import com.testin.agent.c.n;

import org.json.JSONArray;
import org.json.JSONObject;

public class CrashReporter implements Thread.UncaughtExceptionHandler {
	private Thread.UncaughtExceptionHandler defaultHandler;
	Context context = null;
	private static CrashReporter instance = null;
	public static TestinUncaughtExceptionHandler handler = null;
	
	/**
	 * Set by send, or by ErrorReportThread when it only stores, and polled by reportSync; it stays
	 * true after a report ends until reportSync clears it again.
	 */
	boolean done = false;
	
	boolean stopped = false;

	private CrashReporter(Context context) {
		this.context = context;
		this.defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
	}

	public static CrashReporter getInstance(Context context) {
		if (instance == null) {
			instance = new CrashReporter(context);
		}
		return instance;
	}

	void send(com.testin.agent.b.a exception) {
		n request = new n();
		com.testin.agent.b.c cache = new com.testin.agent.b.c(
				context);
		n cachereq = cache.b();

		// no usable network, or wifi-only reporting without wifi: store locally
		if (!com.testin.agent.e.c.a(context)
				|| !(com.testin.agent.e.i.h() || !h.a
						.isReportOnlyWifi())) {
			com.testin.agent.e.a.a(context, exception);
			done = true;
			return;
		}

		switch (Integer.valueOf(exception.c())) {
		case 10:
			request.a("submit");
			request.b(com.testin.agent.e.a.a(exception));
			break;
		case 11:
			request.a("exception");
			request.b(com.testin.agent.e.a.b(exception));
			break;
		default:
			break;
		}

		JSONArray requests = new JSONArray();
		requests.put(request.a());
		// Any cached request rides along after the new one, so a single post carries both.
		if (cachereq != null) {
			requests.put(cachereq.a());
		}

		try {
			com.testin.agent.e.i.a((Long) null);
			int timeout = com.testin.agent.e.d.f(context);
			String response = j.a(
					com.testin.agent.e.c.a("/cpi/crash"),
					requests.toString(), "submore", timeout);

			// This return still passes through finally, so done is set and reportSync stops
			// waiting.
			if (TextUtils.isEmpty(response)) {
				com.testin.agent.e.a.a(context, exception);
				return;
			}

			// Only en equal to 0 skips storing the new report; a cached request gets cache.a(-1)
			// on 0 and cache.b(-1) on any other value.
			switch (new JSONObject(response).getInt("en")) {
			case 0:
				if (cachereq != null) {
					cache.a(-1);
				}
				break;
			default:
				com.testin.agent.e.a.a(context, exception);
				if (cachereq != null) {
					cache.b(-1);
				}
				break;
			}
		} catch (Exception ex) {
			com.testin.agent.e.a.a(context, exception);
			logException(ex);
		}finally{
			done = true;
		}
	}

	/**
	 * Any exception inside is swallowed, so callers in catch blocks and on the crash path never
	 * get a second one from here.
	 */
	public static void logException(Exception e) {
		try {
			if (com.testin.agent.e.i.h()
					|| !h.a.isReportOnlyWifi()) {
				JSONObject data = new JSONObject();
				data.put("et", com.testin.agent.e.i.a(e));
				String result = data.toString();
				if (com.testin.agent.e.c.a(h.b)) {
					j.a(com.testin.agent.e.c.a("/cpi/crash"), result, "sdkcatch", 30 * 1000);
				}
			}
		} catch (Exception ex) {

		}
	}

	public void reportSync(int type, String log, String extra) {

		if (context == null) {
			logException(new Exception("mContext is null"));
			return;
		}

		com.testin.agent.e.i.a((Long) null);
		// Must be cleared before the thread starts, or a true left by an earlier report would end
		// the wait at once.
		done = false;
		new ErrorReportThread(this, type, log, extra).start();
		
		// wait until the report thread has finished
		while(!done){
			try {
				Thread.sleep(1);
			} catch (Exception ex) {
				logException(ex);
			}
		}
	}
	
	public void reportAsync(int type, String log, String extra) {

		if (context == null) {
			return;
		}
		
		if(stopped){
			return;
		}

		com.testin.agent.e.i.a((Long) null);
		new f(this, type, log, extra).start();
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {

		// If done is still set, for example left true by a finished report, the process is killed
		// without reporting this crash.
		if(done)
		{
			android.os.Process.killProcess(android.os.Process.myPid());
		}else{
			reportSync(0, com.testin.agent.e.i.a(ex), "");
		}

		if (CrashReporter.handler != null) {

			try {
				Thread.sleep(2 * 1000);
			} catch (Exception e) {
				logException(e);
			}

			CrashReporter.handler.testinUncaughtException();

		} else {
			if (defaultHandler != null) {
				defaultHandler.uncaughtException(thread, ex);
			}
		}
	}
}
