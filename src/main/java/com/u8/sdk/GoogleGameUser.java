/*
 * Adapts the Google Play Games login to the U8 user plugin: the Activity constructor initializes
 * the shared GoogleGameSDK with U8's parameters, and login, logout and switchLogin forward to it.
 */
package com.u8.sdk;

import android.app.Activity;

import com.u8.sdk.utils.Arrays;

public class GoogleGameUser extends U8UserAdapter {

	/**
	 * The method names isSupportMethod reports as supported.
	 */
	private String[] supportedMethods = new String[] { "login", "logout",
			"switchLogin" };

	/**
	 * 无参数的构造函数
	 */
	public GoogleGameUser() {
	}

	/**
	 * 带Activity对象的构造函数
	 */
	public GoogleGameUser(Activity context) {
		// 初始化sdk
		GoogleGameSDK.getInstance().initSDK(U8SDK.getInstance().getSDKParams());
	}

	// 是否支持某个方法
	@Override
	public boolean isSupportMethod(String methodName) {
		return Arrays.contain(supportedMethods, methodName);
	}

	// 登录
	@Override
	public void login() {
		GoogleGameSDK.getInstance().login();
	}

	// 切换登录
	@Override
	public void switchLogin() {
		GoogleGameSDK.getInstance().switchLogin();
	}

	// 注销登录
	@Override
	public void logout() {
		GoogleGameSDK.getInstance().logout();
	}

}
