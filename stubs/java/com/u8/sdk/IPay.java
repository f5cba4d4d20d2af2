/* Stand-in for the U8 SDK framework (not on any registry): what a pay plug-in does. */
package com.u8.sdk;

public interface IPay {
	void pay(PayParams data);
}
