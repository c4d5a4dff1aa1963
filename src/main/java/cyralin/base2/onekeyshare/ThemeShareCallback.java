/*
 * Single-method callback that receives the share data as a map from each Platform to its key-value
 * parameters.
 */
package cyralin.base2.onekeyshare;

import cn.sharesdk.framework.Platform;

import java.util.HashMap;

public interface ThemeShareCallback {

	/** 为每个平台指定分享内容 */
	public void doShare(HashMap<Platform, HashMap<String, Object>> shareData);

}
