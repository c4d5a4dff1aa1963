/*
 * Single-method callback that receives a ShareSDK Platform together with its ShareParams.
 */
package cyralin.base2.onekeyshare;

import cn.sharesdk.framework.Platform;

public interface ShareContentCustomizeCallback {

	/** 在分享之前调整分享的内容 */
	public void onShare(Platform platform, Platform.ShareParams paramsToShare);

}
