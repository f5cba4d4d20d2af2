/* Stand-in for the U8 SDK framework (not on any registry): holds the settings from the asset
 * u8_config.properties, loads the user/pay/share/analytics plug-ins named there, keeps every SDK listener
 * and activity callback, and ends login in a local sign-in (U8Verify). */
package com.u8.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.u8.sdk.plugin.U8Pay;
import com.u8.sdk.plugin.U8Share;
import com.u8.sdk.plugin.U8User;
import com.u8.sdk.verify.U8Verify;
import com.u8.sdk.verify.UToken;

import java.io.InputStream;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

public class U8SDK {
	static final String CONFIG_FILE = "u8_config.properties";

	private static U8SDK instance;

	private final List<IU8SDKListener> listeners = new CopyOnWriteArrayList<IU8SDKListener>();
	private final List<IActivityCallback> callbacks = new CopyOnWriteArrayList<IActivityCallback>();
	private Application application;
	private Activity context;
	private SDKParams sdkParams;
	private UToken tokenData;

	public static U8SDK getInstance() {
		if (instance == null) {
			instance = new U8SDK();
		}
		return instance;
	}

	void setApplication(Application application) {
		this.application = application;
	}

	public Application getApplication() {
		return application;
	}

	public Activity getContext() {
		return context;
	}

	public SDKParams getSDKParams() {
		if (sdkParams == null) {
			Context ctx = application != null ? application : context;
			Properties props = new Properties();
			try {
				InputStream in = ctx.getAssets().open(CONFIG_FILE);
				props.load(in);
				in.close();
			} catch (Exception e) {
				throw new RuntimeException("cannot read " + CONFIG_FILE, e);
			}
			sdkParams = new SDKParams(props);
		}
		return sdkParams;
	}

	public int getCurrChannel() {
		return getSDKParams().getInt("U8_CHANNEL");
	}

	public UToken getUToken() {
		return tokenData;
	}

	/** Loads the plug-ins named in the settings, each built with the Activity. */
	public void init(Activity activity) {
		this.context = activity;
		U8User.getInstance().init();
		U8Pay.getInstance().init();
		U8Share.getInstance().init();
		newPlugin("U8_ANALYTICS_PLUGIN");
	}

	/** Builds the plug-in whose class name the settings give under key, or null. */
	public Object newPlugin(String key) {
		String name = getSDKParams().getString(key);
		if (name == null) {
			return null;
		}
		try {
			return Class.forName(name).getConstructor(Activity.class).newInstance(context);
		} catch (Exception e) {
			android.util.Log.e("U8SDK", "plugin " + name + " not loaded", e);
			return null;
		}
	}

	public void runOnMainThread(Runnable r) {
		new Handler(Looper.getMainLooper()).post(r);
	}

	public void setSDKListener(IU8SDKListener listener) {
		listeners.add(listener);
	}

	public void setActivityCallback(IActivityCallback callback) {
		callbacks.add(callback);
	}

	public void onResult(int code, String msg) {
		for (IU8SDKListener l : listeners) {
			l.onResult(code, msg);
		}
	}

	/** The plug-in's login data goes to the local sign-in; its token goes to every listener. */
	public void onLoginResult(String result) {
		for (IU8SDKListener l : listeners) {
			l.onLoginResult(result);
		}
		tokenData = U8Verify.auth(result);
		for (IU8SDKListener l : listeners) {
			l.onAuthResult(tokenData);
		}
	}

	public void onPayResult(PayResult result) {
		for (IU8SDKListener l : listeners) {
			l.onPayResult(result);
		}
	}

	public void onCreate() {
		for (IActivityCallback c : callbacks) {
			c.onCreate();
		}
	}

	public void onStart() {
		for (IActivityCallback c : callbacks) {
			c.onStart();
		}
	}

	public void onResume() {
		for (IActivityCallback c : callbacks) {
			c.onResume();
		}
	}

	public void onPause() {
		for (IActivityCallback c : callbacks) {
			c.onPause();
		}
	}

	public void onStop() {
		for (IActivityCallback c : callbacks) {
			c.onStop();
		}
	}

	public void onRestart() {
		for (IActivityCallback c : callbacks) {
			c.onRestart();
		}
	}

	public void onNewIntent(Intent intent) {
		for (IActivityCallback c : callbacks) {
			c.onNewIntent(intent);
		}
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		for (IActivityCallback c : callbacks) {
			c.onActivityResult(requestCode, resultCode, data);
		}
	}

	public void onDestroy() {
		for (IActivityCallback c : callbacks) {
			c.onDestroy();
		}
	}
}
