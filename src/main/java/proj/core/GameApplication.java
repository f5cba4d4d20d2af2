/*
 * Acts as the SDK's application listener: onProxyCreate records this object as the shared
 * instance, installs a crash handler and calls resetIfNeeded. resetIfNeeded loads
 * config.properties from the assets into the static properties, picks a console or no-op logger
 * from DEBUG_SWITCH, and passes the application and logger to the preference, version, zip and
 * download helpers. The key and string getters read those properties, so they depend on
 * resetIfNeeded having run. exit gives the third-party layer the first chance to handle shutdown,
 * then tears down workers, activities and the process.
 */
package proj.core;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.util.Log;

import com.u8.sdk.IApplicationListener;
import com.u8.sdk.U8SDK;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.Date;
import java.util.Properties;

import proj.debug.ConsoleLogger;
import proj.debug.Logger;
import proj.debug.NullLogger;
import proj.entry.Constant;
import proj.entry.ResourceVersionHelper;
import proj.net.DownloadChecker;
import proj.store.PreferenceStore;
import proj.syjt.GameActivity;
import proj.syjt.VerifyActivity;
import proj.unions.AbsThird;
import proj.unions.ThirdMrg;
import proj.unions.cppmanager.CPPManager;
import proj.unions.general.L;
import proj.util.UnzipChecker;
import proj.util.Util;
import proj.util.ZipUtil;

public class GameApplication implements Constant,
		IApplicationListener {
	/**
	 * Read from the SDK when the object is built, so the SDK must already hold its application by
	 * then.
	 */
	private Application mApplication = U8SDK.getInstance().getApplication();
	
	private static GameApplication mGameApplication;
	
	public static final String CONFIG_FILE_NAME = "config.properties";
	private Logger logger = null;
	public static long getCurTimeMillis(){
		return System.currentTimeMillis();
	}
	public static String getDataTime(){
		Date date = new Date();
		return DateFormat.getDateTimeInstance().format(date);
	}
	
	public static String getGamePath(){
		// Gives, for example, "<sdcard path>/superhero_cn/<apkResVersion>", so each resource
		// version gets its own folder.
		return Util.getSdCardPath() + "/" + SD_DIR + "/" + ResourceVersionHelper.apkResVersion;
	}
	
	public static GameApplication getInstance() {
		return mGameApplication;
	}

	public static String getKey(final String key) {
		String value = null;
		try {
			// Properties.load decodes the file as ISO-8859-1, so taking those bytes back and
			// decoding them as UTF-8 restores text that was stored as UTF-8.
			value = new String(properties.getProperty(key).getBytes("ISO-8859-1"), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			value = properties.getProperty(key);
		}
		return value;
	}
	
	public void exit() {
		final AbsThird third = ThirdMrg.getInstance();
		
		// When onExit returns true, the third-party layer owns the exit and none of the teardown
		// below runs.
		if (third != null && third.onExit(CPPManager.getInstance().getCurActivity())) {
			return;
		}

		DownloadChecker.finishAll();
		UnzipChecker.finishAll();
		if (logger != null) {
			logger.close();
		}

		VerifyActivity.getInstance().finish();
		if (GameActivity.getInstance() != null) {
			GameActivity.getInstance().finish();
		}
		
		android.os.Process.killProcess(android.os.Process.myPid());
		System.exit(0);
	}
	
	public boolean getBoolean(final String key) {
		return (Boolean.parseBoolean(getString(key)));
	}

	public Integer getInteger(final String key) {
		final String v = properties.getProperty(key);
		// Returns null for an absent key; a value that is not a number throws
		// NumberFormatException.
		return (v == null) ? null : Integer.valueOf(Integer
				.parseInt(v));
	}

	public Logger getLogger() {
		return logger;
	}

	public String getString(final String key) {
		String value = null;
		try {
			value = new String(properties.getProperty(key).getBytes("ISO-8859-1"), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			value = properties.getProperty(key);
		}
		return value;
	}
	
	public String getString(final String key, Object... args) {
		String value = null;
		try {
			value = new String(properties.getProperty(key).getBytes("ISO-8859-1"), "UTF-8");
			// Fills placeholders in order, so {0} takes args[0], {1} takes args[1], and so on.
			value = MessageFormat.format(value,args);
		} catch (UnsupportedEncodingException e) {
			value = properties.getProperty(key);
		}
		return value;
	}
	
	public String getUpdatePath() {
		// UPDATE_DIR is formatted with the game path as {0} and an empty string as {1}.
		return new File(getString("UPDATE_DIR", getGamePath(), "")).getAbsolutePath();
	}

	public static Properties properties = null;
	public static final String TAG = "GameApplication";
	public static final String SD_DIR = "superhero_cn";
	
	@Override
	public void onProxyCreate() {
		mGameApplication = this;
		// Installed before L.init and the config load, so crashes during those steps also reach
		// the handler.
		Thread.setDefaultUncaughtExceptionHandler(com.testin.agent.crash.CrashHandler.getInstance(mApplication));
		L.init();
		resetIfNeeded();
	}
	
	public void resetIfNeeded() {
		InputStream in = null;
		try {
			in = mApplication.getAssets().open(CONFIG_FILE_NAME);
			properties = new Properties();
			properties.load(in);

			boolean debug = getBoolean("DEBUG_SWITCH");
			Log.d(TAG, "debug:" + debug);

			// On a later call, a logger that throws on debug is dropped so the block below builds
			// a fresh one.
			if (logger != null) {
				try {
					logger.debug("test logger valid!");
				} catch (Exception e) {
					Log.w(TAG, "test logger invalid!"+Util.expandException(e));
					logger = null;
				}
			}

			if (logger == null) {
				if (debug) {
					logger = new ConsoleLogger();
				} else {
					logger = new NullLogger();
				}
			}
			
			// Runs after the logger is chosen, so each helper gets the final instance.
			PreferenceStore.setApplication(mApplication);
			ResourceVersionHelper.setApplication(this);
			ZipUtil.setLogger(logger);
			ZipUtil.setApplication(this);
			DownloadChecker.setLogger(logger);
			Log.d(TAG, getGamePath());			
			
		} catch (final IOException e) {
			// If the asset can't be opened, properties keeps its previous value and none of the
			// helpers is set up.
			Log.e(TAG, Util.expandException(e));
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (final IOException e) {
					// ignore
				}
			}
		}
	}

	
	@Override
	public void onProxyAttachBaseContext(Context context) {
		
	}

	@Override
	public void onProxyConfigurationChanged(Configuration configuration) {
		
	}

	@Override
	public void onTerminate() {
		
	}
}
