/*
 * Adapts FBShareSDK to the IShare interface. The constructor keeps the activity and queues
 * FBShareSDK initialisation on the main thread; share forwards to FBShareSDK with that activity.
 */
package com.u8.sdk;

import android.app.Activity;

/**
 * FaceBook分享SDK管理类
 *
 */
public class FBShare implements IShare {

	private Activity context;
	
	public FBShare(Activity context) {
		this.context = context;
		U8SDK.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
            	FBShareSDK.getInstance().initSDK(U8SDK.getInstance().getSDKParams());
            }
        });
	}

	/**
	 * 是否支持某种
	 */
	@Override
	public boolean isSupportMethod(String method) {
		// Reports every method as supported, whatever its name.
		return true;
	}

	/**
	 * 分享
	 */
	@Override
	public void share(ShareParams params) {
		FBShareSDK.getInstance().share(context, params);
	}
}
