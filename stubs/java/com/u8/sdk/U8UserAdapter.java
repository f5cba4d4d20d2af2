/* Stand-in for the U8 SDK framework (not on any registry): a user plug-in base that supports
 * nothing and ignores every call. */
package com.u8.sdk;

public abstract class U8UserAdapter implements IUser {
	@Override
	public boolean isSupportMethod(String methodName) {
		return false;
	}

	@Override
	public void login() {
	}

	@Override
	public void switchLogin() {
	}

	@Override
	public void logout() {
	}

	@Override
	public void submitExtraData(UserExtraData data) {
	}

	@Override
	public void exit() {
	}
}
