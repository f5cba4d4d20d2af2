package proj;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import com.u8.sdk.SDKParams;
import com.u8.sdk.U8SDK;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import proj.core.GameApplication;
import proj.store.PreferenceStore;
import proj.syjt.VerifyActivity;
import proj.unions.third.ShowPicture;
import standin.GameServer;

/** Starts the stand-in server on a free port, points the loaded settings at it, and runs the main looper. */
public final class AppTestSupport {
	private static final String DEFAULT_HOST = "127.0.0.1:18080";
	private static GameServer server;

	private AppTestSupport() {
	}

	/**
	 * The stand-in server (one per test JVM), with the app's settings pointed at its port, on a
	 * device whose SD card is mounted.
	 */
	public static GameServer server() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		if (server == null) {
			server = GameServer.start(0);
		}
		String host = "127.0.0.1:" + server.getPort();
		repoint(GameApplication.properties, host);
		repoint(sdkParams(), host);
		Field crash = Class.forName("com.testin.agent.util.NetworkUtils").getDeclaredField("base");
		crash.setAccessible(true);
		crash.set(null, "http://" + host);
		return server;
	}

	/** The U8 SDK params as loaded from u8_config.properties. */
	public static Properties sdkParams() throws Exception {
		Field params = SDKParams.class.getDeclaredField("props");
		params.setAccessible(true);
		return (Properties) params.get(U8SDK.getInstance().getSDKParams());
	}

	/** Forgets the preference store of an earlier test in this JVM, which keeps that test's application. */
	public static void resetPreferenceStore() throws Exception {
		Field store = PreferenceStore.class.getDeclaredField("instance");
		store.setAccessible(true);
		store.set(null, null);
	}

	/** Boots the launcher and sets up VerifyActivity with the extras the launcher starts it with. */
	public static ActivityController<VerifyActivity> launch() throws Exception {
		ShowPicture launcher = Robolectric.setupActivity(ShowPicture.class);
		assertTrue(runUntil(() -> shadowOf(launcher).peekNextStartedActivity() != null, 5000));
		return Robolectric.buildActivity(VerifyActivity.class, shadowOf(launcher).getNextStartedActivity()).setup();
	}

	private static void repoint(Properties props, String host) {
		for (Map.Entry<Object, Object> e : props.entrySet()) {
			e.setValue(e.getValue().toString().replace(DEFAULT_HOST, host));
		}
	}

	/** Runs the main looper (advancing its clock) until the condition holds; false after the timeout. */
	public static boolean runUntil(BooleanSupplier condition, long timeoutMillis) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMillis;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(10);
		}
		return true;
	}
}
