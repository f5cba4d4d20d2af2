/* Stand-in for the U8 SDK framework (not on any registry): what a share plug-in does. */
package com.u8.sdk;

public interface IShare {
	boolean isSupportMethod(String methodName);

	void share(ShareParams params);
}
