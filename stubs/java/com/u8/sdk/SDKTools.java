/* Stand-in for the U8 SDK framework (not on any registry): small helpers. */
package com.u8.sdk;

public class SDKTools {
	public static boolean isNullOrEmpty(String str) {
		return str == null || str.length() == 0;
	}
}
