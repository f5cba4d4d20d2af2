package proj;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import proj.core.GameApplication;
import proj.syjt.LoginGameActivity;
import proj.syjt.ResUpdateView;
import proj.syjt.VerifyActivity;
import standin.GameServer;

/**
 * Test support: a fresh stand-in server per test, VerifyActivity started by the launcher,
 * and the main looper run one message at a time, so a test can act between two states' messages.
 */
final class UpdateFlow {
	/** Every update-screen notice seen by step since server(). */
	static final List<String> notices = new ArrayList<String>();

	private UpdateFlow() {
	}

	/** A stand-in server of this test's own, the app's settings pointed at it. */
	static GameServer server() throws Exception {
		String shared = "127.0.0.1:" + AppTestSupport.server().getPort();
		GameServer own = GameServer.start(0);
		for (Map.Entry<Object, Object> e : GameApplication.properties.entrySet()) {
			e.setValue(e.getValue().toString().replace(shared, "127.0.0.1:" + own.getPort()));
		}
		// statics of an earlier test in this JVM: the store keeps that test's preferences
		AppTestSupport.resetPreferenceStore();
		ResUpdateView.noticString = ResUpdateView.updateBarString = "";
		notices.clear();
		return own;
	}

	static VerifyActivity start() throws Exception {
		return AppTestSupport.launch().get();
	}

	/** Runs main-looper messages one by one (the clock moves on when none is due) until done holds. */
	static boolean step(BooleanSupplier done, long timeoutMillis) throws InterruptedException {
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		long end = System.currentTimeMillis() + timeoutMillis;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			if (looper.isIdle()) {
				ShadowSystemClock.advanceBy(Duration.ofMillis(100));
				Thread.sleep(10);
			} else {
				looper.runOneTask();
			}
			if (notices.isEmpty() || !notices.get(notices.size() - 1).equals(ResUpdateView.noticString)) {
				notices.add(ResUpdateView.noticString);
			}
		}
		return true;
	}

	static boolean loginOpened(VerifyActivity verify) {
		Intent next = shadowOf(verify).peekNextStartedActivity();
		return next != null && LoginGameActivity.class.getName().equals(next.getComponent().getClassName());
	}

	/** The message of the dialog showing, or "". */
	static String dialog() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		return d != null && d.isShowing() ? String.valueOf(shadowOf(d).getMessage()) : "";
	}

	static File game(String path) {
		return new File(GameApplication.getGamePath(), path);
	}

	static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	static void write(File f, String text) throws Exception {
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}
}
