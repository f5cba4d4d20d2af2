/* Stand-in for the AppsFlyer SDK (not used from a registry here): nothing is sent; the settings
 * and tracked events are recorded for tests to read. */
package com.appsflyer;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppsFlyerLib {
	private static AppsFlyerLib instance;

	private String devKey;
	private final List<String> eventNames = Collections.synchronizedList(new ArrayList<String>());
	private final List<Map<String, Object>> eventValues = Collections.synchronizedList(new ArrayList<Map<String, Object>>());

	public static AppsFlyerLib getInstance() {
		if (instance == null) {
			instance = new AppsFlyerLib();
		}
		return instance;
	}

	public void sendDeepLinkData(Activity activity) {
	}

	public void setDebugLog(boolean enable) {
	}

	public void setImeiData(String imei) {
	}

	public void setAndroidIdData(String androidId) {
	}

	public void startTracking(Application application, String devKey) {
		this.devKey = devKey;
	}

	public void trackEvent(Context context, String eventName, Map<String, Object> values) {
		eventNames.add(eventName);
		eventValues.add(new HashMap<String, Object>(values));
	}

	/** The dev key tracking was started with, or null. */
	public String getDevKey() {
		return devKey;
	}

	public List<String> getTrackedEvents() {
		return eventNames;
	}

	public List<Map<String, Object>> getTrackedEventValues() {
		return eventValues;
	}
}
