/*
 * Stand-in for the crash SDK's crash record (com.testin.agent.b.a), made by e.a.a(Context, ...).
 */
package com.testin.agent.b;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class a {
	private final Map<String, Object> mFields = new HashMap<String, Object>();
	private final int mKind;

	/** kind: 10 a crash to submit, 11 a caught exception; log: the stack trace */
	public a(String packageName, int type, int kind, String name, String log, String extra) {
		mKind = kind;
		mFields.put("package", packageName);
		mFields.put("type", type);
		mFields.put("kind", kind);
		mFields.put("name", name);
		mFields.put("log", log);
		mFields.put("extra", extra);
		mFields.put("time", com.testin.agent.e.i.a((Long) null));
	}

	public int c() {
		return mKind;
	}

	/** The whole record. */
	public JSONObject a() {
		return new JSONObject(mFields);
	}

	/** The stack trace and time, in the form of a caught exception's report. */
	public JSONObject b() {
		Map<String, Object> fields = new HashMap<String, Object>();
		fields.put("et", mFields.get("log"));
		fields.put("time", mFields.get("time"));
		return new JSONObject(fields);
	}
}
