/* Stand-in for the U8 SDK framework (not on any registry): hands share calls to the share plug-in
 * named by U8_SHARE_PLUGIN in u8_config.properties. */
package com.u8.sdk.plugin;

import com.u8.sdk.IShare;
import com.u8.sdk.ShareParams;
import com.u8.sdk.U8SDK;

public class U8Share {
	private static U8Share instance;
	private IShare sharePlugin;

	public static U8Share getInstance() {
		if (instance == null) {
			instance = new U8Share();
		}
		return instance;
	}

	public void init() {
		sharePlugin = (IShare) U8SDK.getInstance().newPlugin("U8_SHARE_PLUGIN");
	}

	public void share(ShareParams params) {
		if (sharePlugin != null) {
			sharePlugin.share(params);
		}
	}
}
