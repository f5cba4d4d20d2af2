package com.u8.sdk;

import android.app.Activity;

/**
 * 第三方APK支付插件: hands pay to the APKPaySDK singleton, which it initialises with the SDK params
 * (notifyServerUrl_google).
 */
public class APKPay implements IPay {

	/**
	 * 带Activity对象的构造函数
	 */
	public APKPay(Activity context) {
		// 初始化sdk
		APKPaySDK.getInstance().init(U8SDK.getInstance().getSDKParams());
	}

	// 支付
	@Override
	public void pay(PayParams data) {
		APKPaySDK.getInstance().pay(data);
	}

}
