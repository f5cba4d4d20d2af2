/* Stand-in for the U8 SDK framework (not on any registry): what U8Application hands on. */
package com.u8.sdk;

import android.content.Context;
import android.content.res.Configuration;

public interface IApplicationListener {
	void onProxyCreate();

	void onProxyAttachBaseContext(Context context);

	void onProxyConfigurationChanged(Configuration config);

	void onTerminate();
}
