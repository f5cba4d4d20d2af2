/* Stand-in for the Testin crash agent (not on any registry): how a report goes out. */
package com.testin.agent.util;

import android.content.Context;

public class SystemInfo {
	/** 0: a network is up, send now. 1: no network, only store the report. */
	public static int getNetworkType(Context context) {
		return NetworkUtils.isNetworkAvailable(context) ? 0 : 1;
	}

	/** Timeout in ms for posting a report. */
	public static int getTimeout(Context context) {
		return 30000;
	}
}
