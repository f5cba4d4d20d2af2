/* Stand-in for the U8 SDK framework (not on any registry): SDK events a listener receives. */
package com.u8.sdk;

import com.u8.sdk.verify.UToken;

public interface IU8SDKListener {
	void onResult(int code, String msg);

	void onInitResult(InitResult result);

	void onLoginResult(String result);

	void onAuthResult(UToken authResult);

	void onSwitchAccount();

	void onSwitchAccount(String result);

	void onLogout();

	void onPayResult(PayResult result);
}
