/* Stand-in for the U8 SDK framework (not on any registry): a listener that ignores every event. */
package com.u8.sdk;

import com.u8.sdk.verify.UToken;

public class DefaultU8SDKListener implements IU8SDKListener {
	@Override
	public void onResult(int code, String msg) {
	}

	@Override
	public void onInitResult(InitResult result) {
	}

	@Override
	public void onLoginResult(String result) {
	}

	@Override
	public void onAuthResult(UToken authResult) {
	}

	@Override
	public void onSwitchAccount() {
	}

	@Override
	public void onSwitchAccount(String result) {
	}

	@Override
	public void onLogout() {
	}

	@Override
	public void onPayResult(PayResult result) {
	}
}
