/*
 * Tests VerifyActivity's first update phase against the AppTestSupport server: the network and
 * storage checks, unpacking of the bundled packages, the APK version check, and the APK download
 * with progress, resume and stall handling. Each error path must show its dialog, and its button
 * must queue the exit message. start records every controller so that tearDown can destroy those
 * still alive. dialog runs the app until a dialog with the given title shows and then checks its
 * message. assertButtonEndsApp removes the queued exit message instead of running it. setUp makes
 * the server answer readably and offer APK version 2, so every test sees a new version unless it
 * changes that.
 */
package proj;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import proj.core.GameApplication;
import proj.entry.LibraryHelper;
import proj.entry.ResourceVersionHelper;
import proj.net.Callback;
import proj.net.DownloadEntity;
import proj.net.RetryBrokenHttpConnector;
import proj.syjt.ResUpdateView;
import proj.syjt.VerifyActivity;
import standin.GameServer;

/** The update screen's first phase, started from the launcher against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class UpdateFirstPhaseTest {
	/**
	 * 256 * 1024 = 262144 bytes drawn from a fixed seed, so every run serves identical content.
	 * That lets downloads be compared byte for byte, and the bar shows the size as 256.00KB.
	 */
	static final byte[] APK = new byte[256 * 1024];
	static {
		new Random(3).nextBytes(APK);
	}
	/**
	 * Controllers of every VerifyActivity launched in this test, so tearDown can destroy them.
	 */
	private final List<ActivityController<VerifyActivity>> started = new ArrayList<>();
	private GameServer server;

	@Before
	public void setUp() throws Exception {
		server = AppTestSupport.server();
		// a fresh process: the preference store singleton would keep the previous test's application
		AppTestSupport.resetPreferenceStore();
		// Another test may have left garbage answers switched on, so readable answers are restored
		// here.
		server.setGarbage(false);
		// Version 2 is newer than the version 1 that the APK request carries, so by default an
		// update is offered.
		server.setApk(2, APK);
		// The static bar text carries over from earlier tests, so it is cleared.
		ResUpdateView.updateBarString = "";
	}

	@After
	public void tearDown() {
		for (ActivityController<VerifyActivity> c : started) {
			// Activities already destroyed are skipped, for example the first start in the
			// versions test.
			if (!c.get().isDestroyed()) {
				c.pause().stop().destroy();
			}
		}
	}

	/** Boots the launcher and starts VerifyActivity with the extras the launcher gives it. */
	VerifyActivity start() throws Exception {
		started.add(AppTestSupport.launch());
		return started.get(started.size() - 1).get();
	}

	static AlertDialog dialog(String title, String message) throws Exception {
		// Polls for up to 20 s. The title goes through String.valueOf, so a dialog without a title
		// compares as "null" instead of throwing.
		assertTrue("dialog " + title, AppTestSupport.runUntil(() -> {
			AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
			return d != null && d.isShowing() && title.equals(String.valueOf(shadowOf(d).getTitle()));
		}, 20000));
		AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(message, String.valueOf(shadowOf(d).getMessage()));
		return d;
	}

	/** Clicks the button and checks it tells the activity to exit (EXIT, 0), which is taken off the queue unrun. */
	static void assertButtonEndsApp(VerifyActivity verify, AlertDialog d, int button) {
		d.getButton(button).performClick();
		// Runs at most 50 main-looper tasks, stopping as soon as message 0 is queued, so the exit
		// is never run.
		for (int i = 0; i < 50 && !verify.handler.hasMessages(0); i++) {
			shadowOf(Looper.getMainLooper()).runOneTask();
		}
		assertTrue(verify.handler.hasMessages(0));
		// Removing the exit message keeps later looper steps from ending the app.
		verify.handler.removeMessages(0);
	}

	static File gamePath() {
		return new File(GameApplication.getGamePath());
	}

	@Test
	public void noNetworkShowsNetworkDialogWhoseOneButtonEndsTheApp() throws Exception {
		// With a disconnected mobile network as the active network, the network check fails
		// straight away.
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED));
		VerifyActivity verify = start();
		AlertDialog d = dialog("No network", "No network connection is available. Please check your network settings and start the game again.");
		// The network dialog hides its positive button, which leaves the negative one as the only
		// way out.
		assertEquals(View.GONE, d.getButton(AlertDialog.BUTTON_POSITIVE).getVisibility());
		assertButtonEndsApp(verify, d, AlertDialog.BUTTON_NEGATIVE);
	}

	@Test
	public void noSdCardShowsStorageDialogWhoseButtonEndsTheApp() throws Exception {
		// With removed media the storage check fails before anything is unpacked, which the check
		// below confirms.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		VerifyActivity verify = start();
		AlertDialog d = dialog("Storage unavailable", "The SD card is not available. Please insert or mount it and start the game again.");
		assertButtonEndsApp(verify, d, AlertDialog.BUTTON_POSITIVE);
		assertFalse(new File(gamePath(), "ui/title.txt").exists());
	}

	@Test
	public void firstStartUnpacksBundledPackagesAndRecordsVersionsSoNextStartCopiesNothing() throws Exception {
		start();
		// network and storage pass, the bundled packages are unpacked, then the APK check offers version 2
		dialog("New version", "A new version of the game is available and must be installed. Press OK to download it.");
		// The title file comes from the resource package and the library file from the library
		// package, both bundled.
		File title = new File(gamePath(), "ui/title.txt");
		File lib = new File(RuntimeEnvironment.getApplication().getDir("library", Context.MODE_PRIVATE), "libgame.txt");
		assertEquals("Super Hero\n", new String(Files.readAllBytes(title.toPath()), "UTF-8"));
		assertEquals("game library 1\n", new String(Files.readAllBytes(lib.toPath()), "UTF-8"));
		// After unpacking, the bar is left showing the path of an unpacked entry.
		assertEquals("text/strings.txt", ResUpdateView.updateBarString);
		// These recorded versions of 1 are what let the second start skip copying.
		assertEquals(1, ResourceVersionHelper.getInstance().getResourceVersion());
		assertEquals(1, LibraryHelper.getInstance().getVersion());

		// Destroys the first activity and deletes the unpacked files; if the second start copied
		// again, they would reappear.
		started.get(0).pause().stop().destroy();
		assertTrue(title.delete() && lib.delete());
		// The first dialog is kept so that the wait below requires a new, showing one.
		AlertDialog first = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		start();
		assertTrue(AppTestSupport.runUntil(() -> ShadowAlertDialog.getLatestDialog() != first
				&& ShadowAlertDialog.getLatestDialog().isShowing(), 20000));
		dialog("New version", "A new version of the game is available and must be installed. Press OK to download it.");
		assertFalse(title.exists() || lib.exists());
	}

	@Test
	public void packageThatCannotBeUnpackedGivesIoDialog() throws Exception {
		// a file where the game folder belongs: the resource package can not be written out
		gamePath().getParentFile().mkdirs();
		// A plain file at the game folder's path makes writing the package out fail.
		assertTrue(gamePath().createNewFile());
		VerifyActivity verify = start();
		AlertDialog d = dialog("Preparing resources", "Reading or writing files failed. Please check the storage and start the game again.");
		assertButtonEndsApp(verify, d, AlertDialog.BUTTON_POSITIVE);
		// -1 means no resource version was recorded.
		assertEquals(-1, ResourceVersionHelper.getInstance().getResourceVersion());
	}

	@Test
	public void apkCheckWithServerDownGivesNetworkDialog() throws Exception {
		// Binding to port 0 picks a free port, and closing the socket right away leaves nothing
		// listening there, so the APK check is refused a connection.
		java.net.ServerSocket closed = new java.net.ServerSocket(0);
		closed.close();
		GameApplication.properties.setProperty("HOST_URL", "http://127.0.0.1:" + closed.getLocalPort());
		VerifyActivity verify = start();
		AlertDialog d = dialog("Update failed", "Could not reach the server. Please check your network and start the game again.");
		assertButtonEndsApp(verify, d, AlertDialog.BUTTON_POSITIVE);
	}

	@Test
	public void apkCheckWithAnswerThatIsNoUpdateAnswerGivesParseDialog() throws Exception {
		server.setGarbage(true);
		VerifyActivity verify = start();
		AlertDialog d = dialog("Update failed", "The server sent an answer that could not be read. Please start the game again later.");
		assertButtonEndsApp(verify, d, AlertDialog.BUTTON_POSITIVE);
	}

	@Test
	public void apkCheckCarriesTheStateValuesAndNoUpdateGoesOnToTheResourcePhase() throws Exception {
		// The server offers version 1, the same as the installed one, so the check answers that no
		// update is needed.
		server.setApk(1, APK);
		// Captures every printed line that starts with "GET ", which is how request lines are read
		// here. The list is synchronized because server threads print.
		List<String> requests = java.util.Collections.synchronizedList(new ArrayList<>());
		java.io.PrintStream out = System.out;
		System.setOut(new java.io.PrintStream(out, true) {
			@Override
			public void println(String line) {
				if (line.startsWith("GET ")) {
					requests.add(line);
				}
				super.println(line);
			}
		});
		try {
			VerifyActivity verify = start();
			// the states run up to the "no update" answer (6), held there; the resource check then gets a bad answer
			for (int i = 0; i < 2000 && !verify.handler.hasMessages(6); i++) {
				shadowOf(Looper.getMainLooper()).runOneTask();
				Thread.sleep(10);
			}
			assertTrue(verify.handler.hasMessages(6));
			server.setGarbage(true);
			AlertDialog d = dialog("Update failed", "The server sent an answer that could not be read. Please start the game again later.");
			// The first request is the APK check. It carries version 1, an empty imei, the device
			// model and SDK level, and fixed mask, union, format and inner values.
			assertEquals("GET /update/apk?version=1&imei=&model=" + android.os.Build.MODEL + "&os=" + android.os.Build.VERSION.SDK_INT
					+ "&platform=android&mask=1&union=80001&format=pkm&inner=1", requests.get(0));
			// The second request is the resource check with library and resource versions of 1.
			assertTrue(requests.get(1), requests.get(1).startsWith("GET /update/res?lib=1&res=1&"));
			assertButtonEndsApp(verify, d, AlertDialog.BUTTON_POSITIVE);
		} finally {
			// System.out is restored even when an assertion fails.
			System.setOut(out);
		}
	}

	/** Confirms the new version and waits for the install request; returns the downloaded file. */
	static File confirmAndInstall(VerifyActivity verify) throws Exception {
		AlertDialog d = dialog("New version", "A new version of the game is available and must be installed. Press OK to download it.");
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Waits up to 30 s for the download to finish and the install activity to be requested;
		// the next line takes that intent off the queue.
		assertTrue(AppTestSupport.runUntil(() -> shadowOf(verify).peekNextStartedActivity() != null, 30000));
		Intent install = shadowOf(verify).getNextStartedActivity();
		File apk = new File(gamePath(), "updates/2/superhero_2.apk");
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals("file://" + apk.getPath(), install.getData().toString());
		// Once the download is done, no .tmp file may remain next to the APK.
		assertFalse(new File(apk.getPath() + ".tmp").exists());
		return apk;
	}

	@Test
	public void newerApkDownloadsWithProgressAndSpeedAndIsInstalled() throws Exception {
		VerifyActivity verify = start();
		File apk = confirmAndInstall(verify);
		assertArrayEquals(APK, Files.readAllBytes(apk.toPath()));
		assertEquals("Downloading version 2", ResUpdateView.noticString);
		// Example of the bar: "100.00KB/256.00KB  512.00KB/s", with the downloaded size, the total
		// and the speed, separated by two spaces.
		assertTrue(ResUpdateView.updateBarString, ResUpdateView.updateBarString.matches("[\\d.]+K?B/256\\.00KB  [\\d.]+[KM]?B/s"));
	}

	@Test
	public void apkServerStallingInTheBodyEndsTheDownload() throws Exception {
		CountDownLatch done = new CountDownLatch(1);
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// A 206 answer promising 1000 bytes sends 10 of them, flushes, then blocks until the latch
		// opens or 60 s pass.
		http.createContext("/apk", ex -> { // the headers and 10 of 1000 bytes, then nothing
			ex.getResponseHeaders().set("Content-Range", "bytes 0-999/1000");
			ex.sendResponseHeaders(206, 1000);
			ex.getResponseBody().write(new byte[10]);
			ex.getResponseBody().flush();
			try {
				done.await(60, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
			}
			ex.close();
		});
		// A cached pool keeps the blocked handler from holding up other requests.
		http.setExecutor(Executors.newCachedThreadPool());
		http.start();
		BlockingQueue<String> ended = new LinkedBlockingQueue<>();
		// The logger is set before connect, so the connector can log the failure.
		RetryBrokenHttpConnector.setLogger(GameApplication.getInstance().getLogger());
		RetryBrokenHttpConnector.connect(new DownloadEntity("http://127.0.0.1:" + http.getAddress().getPort() + "/apk/a.apk",
				gamePath().getPath(), "a.apk"), (in, out, start, total, cb) -> {
					try {
						while (in.read() != -1) {
						}
						return true;
					} catch (IOException e) {
						return false;
					}
				}, new Callback() {
					public void doSetup() {}
					public void doRunning(int progress) {}
					public void doCompleted() { ended.add("completed"); }
					public void doFailed() { ended.add("failed"); }
					public void doTimeout() { ended.add("timeout"); }
					public void doInsufficient() {}
				});
		// poll returns null if nothing arrives within 45 s. The stall must end in failed, not
		// timeout or completed.
		assertEquals("failed", ended.poll(45, TimeUnit.SECONDS));
		// Opening the latch releases the blocked handler, so the server can stop.
		done.countDown();
		http.stop(0);
	}

	@Test
	public void deviceWithoutWifiStartsAndLosingMobileShowsTheNetworkDialog() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Removing the wifi entry leaves only mobile, and the losing-network test then runs
		// unchanged on that device.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
		losingTheNetworkShowsTheCurrentStatesNetworkDialog();
	}

	@Test
	public void interruptedApkDownloadResumesFromItsTempFile() throws Exception {
		// an earlier run stored the first 100000 bytes (zeros here, to tell them from the served ones)
		File temp = new File(gamePath(), "updates/2/superhero_2.apk.tmp");
		temp.getParentFile().mkdirs();
		// 100000 zero bytes stand for an earlier partial download.
		Files.write(temp.toPath(), new byte[100000]);
		VerifyActivity verify = start();
		byte[] got = Files.readAllBytes(confirmAndInstall(verify).toPath());
		assertEquals(APK.length, got.length);
		// bytes 0..99998 are kept; the request steps back one byte and fetches the rest with a Range
		assertArrayEquals(new byte[99999], Arrays.copyOfRange(got, 0, 99999));
		// The served tail starts at 99999, so 99999 kept zeros plus 262144 - 99999 = 162145 served
		// bytes give the full 262144.
		assertArrayEquals(Arrays.copyOfRange(APK, 99999, APK.length), Arrays.copyOfRange(got, 99999, APK.length));
	}

	@Test
	public void losingTheNetworkShowsTheCurrentStatesNetworkDialog() throws Exception {
		VerifyActivity verify = start();
		dialog("New version", "A new version of the game is available and must be installed. Press OK to download it.");
		ConnectivityManager cm = (ConnectivityManager) verify.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Marks mobile as disconnected and broadcasts the connectivity change while the
		// new-version dialog is still showing; the current state must then show the network
		// failure dialog.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED));
		verify.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		AlertDialog d = dialog("Update failed", "Could not reach the server. Please check your network and start the game again.");
		assertButtonEndsApp(verify, d, AlertDialog.BUTTON_POSITIVE);
	}
}
