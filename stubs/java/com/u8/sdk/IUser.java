/* Stand-in for the U8 SDK framework (not on any registry): what a user plug-in does. */
package com.u8.sdk;

public interface IUser {
	boolean isSupportMethod(String methodName);

	void login();

	void switchLogin();

	void logout();

	void submitExtraData(UserExtraData data);

	void exit();
}
