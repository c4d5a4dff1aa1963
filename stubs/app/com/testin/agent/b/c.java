/*
 * Stand-in for the crash SDK's local cache (com.testin.agent.b.c): the records e.a.a(Context,
 * record) stored as files under the app's files folder, sent along with the next report.
 */
package com.testin.agent.b;

import android.content.Context;

import com.testin.agent.c.n;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.nio.file.Files;

public class c {
	/** The folder under the app's files folder. */
	public static final String DIR = "testin";
	private final File mDir;
	private File[] mTaken = new File[0];

	public c(Context context) {
		mDir = new File(context.getFilesDir(), DIR);
	}

	/** The stored records as one request, or null when none is stored. */
	public n b() {
		File[] files = mDir.listFiles();
		if (files == null || files.length == 0) {
			return null;
		}
		JSONArray records = new JSONArray();
		for (File file : files) {
			try {
				records.put(new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8")));
			} catch (Exception e) {
				com.testin.agent.e.h.a("unreadable crash record " + file);
			}
		}
		mTaken = files;
		n request = new n();
		request.a("cache");
		request.b(records);
		return request;
	}

	/** The request from b() was received: deletes its record at index, or all of them for -1. */
	public void a(int index) {
		for (int k = 0; k < mTaken.length; k++) {
			if (index == -1 || index == k) {
				mTaken[k].delete();
			}
		}
	}

	/** The request from b() was refused: its records stay for the next report (index as in a). */
	public void b(int index) {
		mTaken = new File[0];
	}
}
