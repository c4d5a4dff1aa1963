/*
 * Stand-in for the crash SDK's record helper (com.testin.agent.e.a): makes crash records, stores
 * one that could not be sent as a file under the app's files folder (read back by b.c), and gives
 * a record's payload for a "submit" or an "exception" request.
 */
package com.testin.agent.e;

import android.content.Context;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class a {

	/** kind: 10 a crash to submit, 11 a caught exception; log: the stack trace */
	public static com.testin.agent.b.a a(Context context, int type, int kind, String name, String log, String extra) {
		return new com.testin.agent.b.a(context.getPackageName(), type, kind, name, log, extra);
	}

	public static void a(Context context, com.testin.agent.b.a record) {
		try {
			File dir = new File(context.getFilesDir(), com.testin.agent.b.c.DIR);
			dir.mkdirs();
			File file = File.createTempFile("crash", ".json", dir);
			Files.write(file.toPath(), record.a().toString().getBytes("UTF-8"));
		} catch (IOException e) {
			h.a("crash record not stored: " + e);
		}
	}

	public static JSONObject a(com.testin.agent.b.a record) {
		return record.a();
	}

	public static JSONObject b(com.testin.agent.b.a record) {
		return record.b();
	}
}
