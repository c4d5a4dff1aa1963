/*
 * Stand-in for the sharing SDK's ShareSDK (cn.sharesdk.framework): sharing here goes through
 * Android's own share chooser (see OnekeyShare), which needs no set-up.
 */
package cn.sharesdk.framework;

import android.content.Context;

public class ShareSDK {

	public static void initSDK(Context context) {
	}
}
