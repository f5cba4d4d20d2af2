/* Stand-in for the U8 SDK framework (not on any registry): the application class. It builds the
 * game's IApplicationListener named by U8_APPLICATION_PROXY_NAME in u8_config.properties and hands
 * it the application events. */
package com.u8.sdk;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;

public class U8Application extends Application {
	private IApplicationListener listener;

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		U8SDK.getInstance().setApplication(this);
		String name = U8SDK.getInstance().getSDKParams().getString("U8_APPLICATION_PROXY_NAME");
		try {
			listener = (IApplicationListener) Class.forName(name).getConstructor().newInstance();
		} catch (Exception e) {
			throw new RuntimeException("cannot create " + name, e);
		}
		listener.onProxyAttachBaseContext(base);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		listener.onProxyCreate();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		listener.onProxyConfigurationChanged(newConfig);
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
		listener.onTerminate();
	}
}
