package proj;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.testin.agent.util.ReportUtils;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Shared bits of the crash tests (one test per class: CrashHandler is a process singleton). */
public abstract class CrashCase {
	/** What the default handler from before the app started received. */
	static final List<Throwable> defaultHandled = new CopyOnWriteArrayList<>();

	@BeforeClass
	public static void platformHandler() { // stands for the platform's; the app starts after this
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> defaultHandled.add(e));
	}

	static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	static void network(boolean up) {
		shadowOf(app().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(!up ? null
				: ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
						true, NetworkInfo.State.CONNECTED));
	}

	/** An uncaught exception on a thread of the started app; the thread must end. */
	static Thread crash(String message) throws InterruptedException {
		Thread t = new Thread(() -> {
			throw new IllegalStateException(message);
		});
		t.start();
		t.join(20000);
		return t;
	}

	/** Reports kept on the device, oldest first, as their messages. */
	static List<String> saved() {
		List<String> messages = new ArrayList<>();
		File[] files = ReportUtils.reportDir(app()).listFiles();
		if (files == null) {
			return messages;
		}
		Arrays.sort(files);
		try {
			for (File f : files) {
				if (f.length() > 0) // else still being written
					messages.add(message(new JSONObject(new String(Files.readAllBytes(f.toPath()), "UTF-8"))));
			}
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		return messages;
	}

	static String message(JSONObject request) throws Exception {
		return request.getString("type") + ":" + request.getJSONObject("content").getString("message");
	}
}
