package proj;

import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import com.u8.sdk.U8SDK;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowEnvironment;

import proj.core.GameApplication;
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
		Field params = U8SDK.getInstance().getSDKParams().getClass().getDeclaredField("props");
		params.setAccessible(true);
		repoint((Properties) params.get(U8SDK.getInstance().getSDKParams()), host);
		Field crash = Class.forName("com.testin.agent.util.NetworkUtils").getDeclaredField("base");
		crash.setAccessible(true);
		crash.set(null, "http://" + host);
		return server;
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
