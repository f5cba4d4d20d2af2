/*
 * Starts the AppsFlyer SDK with the U8 SDK params, handing the init to U8SDK's main-thread runner.
 */
package com.u8.sdk;

import android.app.Activity;

/**
 * AppsFlyer统计插件: starts AppsFlyerSDK with the SDK params.
 *
 */
public class AppsFlyerAnalytics {

	public AppsFlyerAnalytics(Activity context) {
		U8SDK.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
            	// The params are fetched when the runnable runs, not when the constructor is
            	// called.
            	AppsFlyerSDK.getInstance().initSDK(U8SDK.getInstance().getSDKParams());
            }
        });
	}
}
