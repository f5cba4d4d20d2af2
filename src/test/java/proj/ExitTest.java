/*
 * Tests how the game is left: the back key first offers the exit to the configured U8 user
 * plug-in, and the two exit paths must end the whole JVM. Those exit paths run in child JVMs that
 * execute the nested Run test, each sending its output to a file under target that the parent
 * reads and checks for the markers Run prints. The plug-in is chosen by class name, so the test
 * reads its counters through statics.
 */
package proj;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.KeyEvent;

import com.u8.sdk.U8SDK;
import com.u8.sdk.U8UserAdapter;
import com.u8.sdk.plugin.U8User;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import proj.core.GameApplication;
import proj.debug.Logger;
import proj.net.DownloadChecker;
import proj.net.NetworkMonitor;
import proj.syjt.GameActivity;
import proj.syjt.LoginGameActivity;
import proj.syjt.VerifyActivity;
import proj.unions.cppmanager.CPPManager;

@RunWith(RobolectricTestRunner.class)
public class ExitTest {
	/** A user plug-in that takes the exit over. */
	public static class ExitTakingUser extends U8UserAdapter {
		/**
		 * exits counts calls to exit and asked counts calls to isSupportMethod; both are static
		 * and carry over between calls.
		 */
		static int exits, asked;
		static boolean takes = true;

		public ExitTakingUser(Activity activity) {
		}

		public boolean isSupportMethod(String methodName) {
			asked++;
			// Claims only "exit", and only while takes is true.
			return takes && methodName.equals("exit");
		}

		public void exit() {
			exits++;
		}
	}

	/** Job 4, back key: ThirdMrg.onExit is asked first; GoogleGameUser leaves it to the default back. */
	@Test
	public void backKeyAsksThePluginFirstElseGoesBack() throws Exception {
		// Runs from the launcher through the update screen to a signed-in login screen;
		// GameRun.verify keeps the update screen.
		LoginGameActivity game = GameRun.start(true);
		userPlugin(ExitTakingUser.class.getName());
		back(game);
		back(GameRun.verify);
		// Both back presses reached the plug-in, so it exited twice and neither screen finished.
		assertEquals(2, ExitTakingUser.exits);
		assertFalse(game.isFinishing() || GameRun.verify.isFinishing());
		ExitTakingUser.takes = false; // declined: asked once, then the default back
		ExitTakingUser.asked = 0;
		// Only a key-down is sent here, and the plug-in must be asked exactly once for it.
		game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(1, ExitTakingUser.asked);
		// This plug-in leaves the exit to the default back, so both screens finish and exits stays
		// at 2.
		userPlugin("com.u8.sdk.GoogleGameUser");
		back(game);
		back(GameRun.verify);
		assertTrue(game.isFinishing() && GameRun.verify.isFinishing());
		assertEquals(2, ExitTakingUser.exits);
	}

	/** Job 4: the exit message (0) from a dialog, and CPPManager.releaseGameRes, end the app and the process. */
	@Test
	public void exitEndsTheProcess() throws Exception {
		// Both children are started before either is waited on, so the two runs overlap.
		Process dialog = child("dialog"), release = child("release");
		String out = output(dialog, "dialog");
		assertTrue(out, out.contains("exit:proj.entry.CheckAPKVersionState"));
		assertTrue(out, out.contains("[exit-run] logger closed"));
		// The dialog run never reached the game, so its activity is none, and the monitor and the
		// download must already be stopped when the JVM ends.
		assertTrue(out, out.contains("verify finishing=true game finishing=none monitor registered=false download running=false"));
		out = output(release, "release");
		assertTrue(out, out.contains("verify finishing=true game finishing=true"));
		assertTrue(out, out.contains("download running=false"));
	}

	/**
	 * A full press: key-down, then key-up.
	 */
	private static void back(Activity screen) {
		screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	private static void userPlugin(String name) throws Exception {
		// Changes the plug-in name in the SDK's loaded properties by reflection, then re-inits
		// U8User so it loads the named plug-in.
		Properties props = ReflectionHelpers.getField(U8SDK.getInstance().getSDKParams(), "props");
		props.setProperty("U8_USER_PLUGIN", name);
		U8User.getInstance().init();
	}

	/** Run in a child JVM (the class path comes from surefire's booter jar). */
	private static Process child(String mode) throws Exception {
		// Uses this JVM's java binary and class path to run JUnitCore on Run; exit.mode picks the
		// path, and stdout and stderr go together to target/exit-run-<mode>.txt.
		return new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Dexit.mode=" + mode,
				"-Drobolectric.usePreinstrumentedJars=false", "-cp", System.getProperty("java.class.path"),
				"org.junit.runner.JUnitCore", Run.class.getName())
				.redirectErrorStream(true).redirectOutput(new File("target/exit-run-" + mode + ".txt")).start();
	}

	/** The child must end through the app's exit (code 0), before JUnit reports. */
	private static String output(Process child, String mode) throws Exception {
		boolean ended = child.waitFor(240, TimeUnit.SECONDS);
		// Ends a child that timed out; a child that already exited is not affected.
		child.destroyForcibly();
		String out = new String(Files.readAllBytes(new File("target/exit-run-" + mode + ".txt").toPath()), "UTF-8");
		assertTrue(out, ended);
		assertEquals(out, 0, child.exitValue());
		assertTrue(out, out.contains("[exit-run] exiting") && out.contains("[exit-run] at exit:"));
		// Each of these means the process outlived the exit call: "still running" is printed after
		// it, and the JUnit summary appears only if JUnitCore finished.
		assertFalse(out, out.contains("[exit-run] still running") || out.contains("OK (1 test)") || out.contains("FAILURES"));
		return out;
	}

	/** Child JVM only: ends the app as -Dexit.mode says, printing what it sees as the JVM ends. */
	@RunWith(RobolectricTestRunner.class)
	public static class Run {
		@Test
		public void exit() throws Exception {
			// Sends the app's log output to stdout so it lands in the output file.
			ShadowLog.stream = System.out;
			Logger logger = GameApplication.getInstance().getLogger();
			// Puts a proxy in place of the app logger that prints a marker when close is called
			// and forwards every call to the original logger.
			ReflectionHelpers.setField(GameApplication.getInstance(), "logger", Proxy.newProxyInstance(
					Logger.class.getClassLoader(), new Class<?>[] { Logger.class }, (p, m, a) -> {
						System.out.print(m.getName().equals("close") ? "[exit-run] logger closed\n" : "");
						return m.invoke(logger, a);
					}));
			// Its runnable field is printed by the shutdown hook to show whether it still ran at
			// exit.
			DownloadChecker download = new DownloadChecker() { // a download in progress
				public void run() {
				}
			};
			boolean release = "release".equals(System.getProperty("exit.mode"));
			if (release) {
				GameRun.start(true);
			} else {
				// With the server stopped the update check fails; the wait is for the alert dialog
				// with a positive button, up to 30 seconds.
				AppTestSupport.server().stop(); // the update server cannot be reached
				GameRun.verify();
				assertTrue(AppTestSupport.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
						&& ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE) != null, 30000));
			}
			// Runs as the JVM ends and prints the state of both screens, the network monitor and
			// the download; game is none if it was never created.
			Runtime.getRuntime().addShutdownHook(new Thread(() -> {
				GameActivity game = GameActivity.getInstance();
				System.out.println("[exit-run] at exit: verify finishing=" + VerifyActivity.getInstance().isFinishing()
						+ " game finishing=" + (game == null ? "none" : game.isFinishing()) + " monitor registered="
						+ ReflectionHelpers.getField(NetworkMonitor.getInstance(), "registered")
						+ " download running=" + ReflectionHelpers.getField(download, "runnable"));
			}));
			System.out.println("[exit-run] exiting");
			if (release) {
				CPPManager.getInstance().releaseGameRes();
			} else {
				ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
				// The condition never holds, so this only idles up to 5 seconds while the exit
				// takes effect.
				AppTestSupport.runUntil(() -> false, 5000);
			}
			// Reached only if the process did not end; output() fails on this marker.
			System.out.println("[exit-run] still running");
		}
	}
}
