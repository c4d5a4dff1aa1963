/*
 * Stand-in for the sharing SDK's Platform and Platform.ShareParams (cn.sharesdk.framework): a
 * platform to share to and what is shared there; only types in the onekeyshare callbacks here.
 */
package cn.sharesdk.framework;

public class Platform {

	public static class ShareParams {
	}
}
