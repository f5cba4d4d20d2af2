/*
 * Wraps the AppsFlyer tracking library. initSDK first reads its settings from SDKParams. On API 19
 * and later with Google services enabled, that step also passes the device IMEI and Android ID to
 * the library. Only after that does initSDK start tracking with the dev key. login is the one
 * event hook that sends anything: an af_login event carrying the user ID. The settings fields are
 * shared by parseSDKParams, initSDK and logDebug.
 */
package com.u8.sdk;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.appsflyer.AppsFlyerLib;
import com.u8.sdk.log.Log;

import java.util.HashMap;
import java.util.Map;

public class AppsFlyerSDK {

	private Boolean DebugLogEnable;
	private String AppsFlyerATDevKey;
	private Boolean AppsFlyerSendDeepLinkData;
	private Boolean GoogleServiceEnable;

	private static AppsFlyerSDK instance;

	private AppsFlyerSDK() {
	}

	public static AppsFlyerSDK getInstance() {
		if (instance == null) {
			instance = new AppsFlyerSDK();
		}
		return instance;
	}

	public void initSDK(SDKParams params) {

		if (!parseSDKParams(params)) {
			logDebug("初始化参数异常，请检查config配置！");
			return;
		}

		// The registered lifecycle hooks have empty bodies, so resumes and pauses make no
		// AppsFlyer calls.
		U8SDK.getInstance().setActivityCallback(new ActivityCallbackAdapter() {
			@Override
			public void onResume() {
			}

			@Override
			public void onPause() {
			}
		});

		try {

			// Deep-link data (when AppsFlyerSendDeepLinkData is set) and debug logging are set before
			// tracking starts with the dev key. Any failure here is logged and tracking is left unstarted.
			if (AppsFlyerSendDeepLinkData)
				AppsFlyerLib.getInstance().sendDeepLinkData(U8SDK.getInstance().getContext());

			AppsFlyerLib.getInstance().setDebugLog(DebugLogEnable);

			AppsFlyerLib.getInstance().startTracking(U8SDK.getInstance().getContext().getApplication(), AppsFlyerATDevKey);

		} catch (Exception e) {
			e.printStackTrace();
			logDebug("初始化异常");

			return;
		}

	}

	/**
	 * Returns false when reading any setting throws or when the dev key is null. Fields read
	 * before a throw keep their new values.
	 */
	private boolean parseSDKParams(SDKParams params) {

		boolean success = true;

		try {
			DebugLogEnable = params.getBoolean("DebugLogEnable");
			AppsFlyerATDevKey = params.getString("AppsFlyerATDevKey");
			AppsFlyerSendDeepLinkData = params.getBoolean("AppsFlyerSendDeepLinkData");
			GoogleServiceEnable = params.getBoolean("GoogleServiceEnable");

			// The identifiers are handed to the library here, before startTracking runs in
			// initSDK.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

				if (GoogleServiceEnable) {

					TelephonyManager telephonyManager = (TelephonyManager) U8SDK.getInstance().getContext().getSystemService(Context.TELEPHONY_SERVICE);

					String imei = telephonyManager.getDeviceId();

					String androidId = Settings.System.getString(U8SDK.getInstance().getContext().getContentResolver(),
							android.provider.Settings.Secure.ANDROID_ID);

					AppsFlyerLib.getInstance().setImeiData(imei);
					AppsFlyerLib.getInstance().setAndroidIdData(androidId);
				}
		    }
		    
			if (AppsFlyerATDevKey == null) {
				success = false;
			}

		} catch (Exception e) {
			e.printStackTrace();
			success = false;
		}

		
		return success;
	}

	/**
	 * Messages are written only when the DebugLogEnable setting is true.
	 */
	private void logDebug(String msg) {
		if (DebugLogEnable) {
			Log.d("AppsFlyer", msg);
		}
	}

	public void startLevel(String level) {

	}

	public void finishLevel(String level) {

	}

	public void failLevel(String level) {

	}
	
	public void pay(double price, int goldAmount) {

	}

	public void buy(String item, int itemCount, double itemPrice) {

	}

	public void use(String item, int itemCount, double itemPrice) {

	}

	public void bonus(String bonusName, int bonusCount, double bonusPrice, int bonusType) {

	}

	public void login(String userId) {

		// A null user ID sends no event. Any failure while tracking is caught and logged.
		if (userId != null) {
			try {
				Map<String, Object> eventValues = new HashMap<String, Object>();
				eventValues.put("af_customer_user_id", userId);
				trackEvent("af_login", eventValues);

			} catch (Exception e) {
				e.printStackTrace();
				logDebug("登录统计失败！");
			}
		}

	}

	public void logout() {

	}

	public void levelup(int levelNew) {

	}
	
	/**
	 * Every event is sent with the U8SDK context.
	 */
	private void trackEvent(String eventName, Map<String, Object> eventValues) {
		AppsFlyerLib.getInstance().trackEvent(U8SDK.getInstance().getContext(), eventName, eventValues);
	}
	

}
