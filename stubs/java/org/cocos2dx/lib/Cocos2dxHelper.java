/* Stand-in for the Cocos2d-x C++ side (native game code, not on any registry): it keeps every
 * message Java sends it, logs it, and answers queries from the values it holds. */
package org.cocos2dx.lib;

import android.util.Log;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class Cocos2dxHelper {
	private static final String TAG = "Cocos2dxHelper";

	/** Every message received, as {key, beginIndex, endIndex}, in order. */
	public static final List<String[]> messages = new CopyOnWriteArrayList<String[]>();
	/** What the C++ side holds per key: the last value sent under it, or one a test puts. */
	public static final Map<String, String> values = Collections.synchronizedMap(new HashMap<String, String>());

	public static void sendMsgToCPlusPlus(String key, String beginIndex, String endIndex) {
		messages.add(new String[] { key, beginIndex, endIndex });
		values.put(key, beginIndex);
		Log.i(TAG, "J2C " + key + " [" + beginIndex + "] [" + endIndex + "]");
	}

	public static String getResultFromCPP(String key, String beginIndex, String endIndex) {
		String result = values.get(key);
		return result == null ? "" : result;
	}
}
