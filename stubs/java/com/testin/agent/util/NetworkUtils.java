/* Stand-in for the Testin crash agent (not on any registry): network state and the crash server URL,
 * whose base is CRASH_SERVER_URL in the app's assets/config.properties. */
package com.testin.agent.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.InputStream;
import java.util.Properties;

public class NetworkUtils {
	private static final String DEFAULT_BASE = "http://127.0.0.1:18080";
	private static Context appContext; // kept from the first check, to read the assets in getUrl
	private static String base; // read once from the settings

	public static boolean isNetworkAvailable(Context context) {
		appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static String getUrl(String path) {
		if (base == null && appContext != null) {
			base = DEFAULT_BASE;
			try (InputStream in = appContext.getAssets().open("config.properties")) {
				Properties p = new Properties();
				p.load(in);
				base = p.getProperty("CRASH_SERVER_URL", DEFAULT_BASE).trim();
			} catch (Exception e) {
				// no config: default base
			}
		}
		return (base == null ? DEFAULT_BASE : base).replaceAll("/+$", "") + path;
	}
}
