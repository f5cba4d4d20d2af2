/* Stand-in for the U8 SDK framework (not on any registry): hands pay to the pay plug-in named by
 * U8_PAY_PLUGIN in u8_config.properties. */
package com.u8.sdk.plugin;

import com.u8.sdk.IPay;
import com.u8.sdk.PayParams;
import com.u8.sdk.U8SDK;

public class U8Pay {
	private static U8Pay instance;
	private IPay payPlugin;

	public static U8Pay getInstance() {
		if (instance == null) {
			instance = new U8Pay();
		}
		return instance;
	}

	public void init() {
		payPlugin = (IPay) U8SDK.getInstance().newPlugin("U8_PAY_PLUGIN");
	}

	public void pay(PayParams data) {
		if (payPlugin != null) {
			payPlugin.pay(data);
		}
	}
}
