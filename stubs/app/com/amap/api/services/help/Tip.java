/*
 * Stand-in for the search SDK's Tip (com.amap.api.services.help): one input tip from Inputtips.
 */
package com.amap.api.services.help;

public class Tip {
	private final String mName;

	Tip(String name) {
		mName = name;
	}

	public String getName() {
		return mName;
	}
}
