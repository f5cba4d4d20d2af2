/* Stand-in for the Facebook SDK (not used from a registry here): routes activity results to the
 * dialog that registered for their request code. */
package com.facebook;

import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

public class CallbackManager {
	public interface ResultCallback {
		void onActivityResult(int resultCode, Intent data);
	}

	public static class Factory {
		public static CallbackManager create() {
			return new CallbackManager();
		}
	}

	private final Map<Integer, ResultCallback> callbacks = new HashMap<Integer, ResultCallback>();

	public void registerCallback(int requestCode, ResultCallback callback) {
		callbacks.put(requestCode, callback);
	}

	/** false when nothing registered for requestCode. */
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		ResultCallback callback = callbacks.get(requestCode);
		if (callback == null) {
			return false;
		}
		callback.onActivityResult(resultCode, data);
		return true;
	}
}
