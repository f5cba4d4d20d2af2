package com.u8.sdk;

import android.app.Activity;

/**
 * Google Play支付插件: hands pay to the GooglePaySDK singleton, which it initialises with the SDK
 * params (notifyServerUrl_google, publicKey).
 */
public class GooglePay implements IPay {

	private Activity context;

	/**
	 * 带Activity对象的构造函数
	 */
	public GooglePay(Activity context) {
		this.context = context;
		// 初始化sdk
		GooglePaySDK.getInstance().initSDK(U8SDK.getInstance().getSDKParams());
	}

	// 支付
	@Override
	public void pay(PayParams data) {
		GooglePaySDK.getInstance().pay(context, data);
	}

}
