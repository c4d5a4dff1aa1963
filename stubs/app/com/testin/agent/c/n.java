/*
 * Stand-in for the crash SDK's request (com.testin.agent.c.n): an action ("submit", "exception",
 * "cache") with its data, sent as one element of the JSON array that CrashReporter posts.
 */
package com.testin.agent.c;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class n {
	private String mAction;
	private Object mData;

	public void a(String action) {
		mAction = action;
	}

	public void b(Object data) {
		mData = data;
	}

	public Object a() {
		Map<String, Object> fields = new HashMap<String, Object>();
		fields.put("action", mAction);
		fields.put("data", mData);
		return new JSONObject(fields);
	}
}
