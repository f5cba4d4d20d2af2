/* Stand-in for the Testin crash agent (not on any registry): log calls go to android.util.Log. */
package com.testin.agent.base;

import android.util.Log;

public class AgentLog {
	public static void debug(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void error(String tag, String msg) {
		Log.e(tag, msg);
	}
}
