/*
 * Tests that drive the update screen from the resource check to the login screen. Each test gets
 * its own GameServer from UpdateFlow.server() and then sets up the run: it changes the packages
 * the server offers, the app's properties or files in the game path. It then starts VerifyActivity
 * and calls step until the login screen opens, a dialog shows or a file appears. Because step runs
 * the main looper one message at a time, some tests change the server in the middle of a run, once
 * a given state is reached. Afterwards the tests check files on disk, versions, notices and
 * dialogs. One test swaps in a Util shadow to force the low-storage path.
 */
package proj;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static proj.UpdateFlow.dialog;
import static proj.UpdateFlow.game;
import static proj.UpdateFlow.loginOpened;
import static proj.UpdateFlow.read;
import static proj.UpdateFlow.step;
import static proj.UpdateFlow.write;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import proj.core.GameApplication;
import proj.entry.LibraryHelper;
import proj.entry.ResourceVersionHelper;
import proj.net.DownloadEntity;
import proj.net.MultiDownloadPartition;
import proj.syjt.ResUpdateView;
import proj.syjt.VerifyActivity;
import proj.util.EncryptUtil;
import proj.util.I18n;
import proj.util.Util;
import standin.GameServer;

/** The update screen from the resource check to the login screen, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class UpdateSecondPhaseTest {
	/**
	 * This test's own server, created before each test and stopped after it.
	 */
	private GameServer server;

	@Before
	public void setUp() throws Exception {
		// Points the app's properties at this server and resets the preference store, the update
		// screen's statics and the notice log. It must run before the activity starts, or the app
		// would talk to the shared server.
		server = UpdateFlow.server();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * Builds text of at least n characters from a Random seeded with n, so each size always gives
	 * the same text. Each chunk is a number below 2^30 written in base 36, which is 1 to 6
	 * characters long. The result can therefore overshoot by up to 5; text(6000), for example, is
	 * 6000 to 6005 characters. The content only needs to make a zip large enough to span several
	 * partitions, which the first test asserts.
	 */
	private static String text(int n) {
		Random r = new Random(n);
		StringBuilder sb = new StringBuilder();
		while (sb.length() < n) {
			sb.append(Integer.toString(r.nextInt(1 << 30), 36));
		}
		return sb.toString();
	}

	/**
	 * True only while a dialog is showing whose message equals the translation of key. dialog()
	 * gives "" when no dialog shows.
	 */
	private static boolean shows(String key) {
		return I18n.translate(key).equals(dialog());
	}

	@Test
	public void updateDownloadsInPartitionsUnpacksClearsChecksFilesAndOpensLogin() throws Exception {
		String big = text(6000);
		byte[] zip = GameServer.zip("ui/big.txt", big);
		// The server now offers a resource package numbered 3 on top of what it offers by default.
		server.addPackage(GameServer.RES, 3, zip);
		VerifyActivity verify = UpdateFlow.start();
		File pkg = game("updates/3/res3.zip");
		// Stops at the moment the merged package is on disk and the notice names it, before it is
		// unpacked and removed.
		assertTrue(step(() -> pkg.exists() && ResUpdateView.noticString.contains("res3.zip"), 20000));
		// the partitions merged in order into the served file, the size shown on the update screen
		assertArrayEquals(zip, Files.readAllBytes(pkg.toPath()));
		// Guards the test itself: with more than four partitions' worth of bytes, the
		// split-and-merge path is really taken.
		assertTrue(zip.length > 4 * GameApplication.getInstance().getInteger("PARTITION_CRITICAL"));
		// The bar text contains "/" followed by the total size formatted by Util, so the total
		// comes from the served length.
		assertTrue(ResUpdateView.updateBarString.contains("/" + Util.getFormatSize(zip.length)));
		assertTrue(step(() -> loginOpened(verify), 20000));
		// unpacked: libraries into the library folder, resources into the game path; versions kept
		File lib = verify.getDir(GameApplication.getInstance().getString("LIBRARY_DIR"), Context.MODE_PRIVATE);
		assertEquals("network library 2\n", read(new File(lib, "libnet.txt")));
		assertEquals(big, read(game("ui/big.txt")));
		assertEquals("{\"hero\":\"knight\",\"hp\":120}\n", read(game("gameData/hero.json")));
		// Library version 2 comes from the lib package the server offers by default; resource
		// version 3 comes from the package added above.
		assertEquals(2, LibraryHelper.getInstance().getVersion());
		assertEquals(3, ResourceVersionHelper.getInstance().getResourceVersion());
		// cleared: the packages and the updates folder are gone
		assertFalse(game("updates").exists());
		// file check: the list came through the redirect; the file only the cdn has was fetched
		assertTrue(read(game("files.txt")).contains("\tgameData/extra.json\n"));
		assertEquals("{\"event\":\"summer\"}\n", read(game("gameData/extra.json")));
		// The optional slash accepts the file name with or without a leading separator.
		assertTrue(ResUpdateView.noticString.matches("Downloading file /?extra\\.json \\(1/1\\)"));
		assertEquals("", dialog());
	}

	@Test
	public void withTheLocalFileListTheUnpackedFilesAreRecorded() throws Exception {
		// With the local file list on, the version file lists the unpacked files itself.
		GameApplication.properties.setProperty("USE_LOCAL_FILELIST", "true");
		// Removing resource package 1 shows that files unpacked from it earlier are kept without
		// the server.
		server.removePackage(GameServer.RES, 1);
		VerifyActivity verify = UpdateFlow.start();
		assertTrue(step(() -> loginOpened(verify), 20000));
		String ver = read(new File(GameApplication.getInstance().getString("RES_VER_PATH", GameApplication.getGamePath())));
		// The version file starts with the version, then MD5Purity of the version text, then one
		// path per line.
		assertTrue(ver.startsWith("2\n" + EncryptUtil.MD5Purity("2") + "\n"));
		assertTrue(ver.contains("\nui/map.txt\n") && ver.contains("\ngameData/hero.json\n"));
		// the bundled package's files, unpacked before, are still there (the server has them no more)
		assertEquals("Super Hero\n", read(game("ui/title.txt")));
	}

	@Test
	public void aVersionFileCutShortCountsAsNoVersion() throws Exception {
		// The file holds only the version line and no hash line after it, so it counts as no
		// version; the run still ends at resource version 2.
		write(new File(GameApplication.getInstance().getString("RES_VER_PATH", GameApplication.getGamePath())), "2\n");
		VerifyActivity verify = UpdateFlow.start();
		assertTrue(step(() -> loginOpened(verify), 20000));
		assertEquals(2, ResourceVersionHelper.getInstance().getResourceVersion());
	}

	@Test
	public void aFileListGoneAfterTheRedirectStillOpensLogin() throws Exception {
		// A one-route HTTP server that answers every request with a 302 to a path the game server
		// does not serve. The file list request is therefore redirected to nothing.
		HttpServer redirect = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		redirect.createContext("/", ex -> {
			ex.getResponseHeaders().set("Location", "http://127.0.0.1:" + server.getPort() + "/update/gone");
			ex.sendResponseHeaders(302, -1);
			ex.close();
		});
		redirect.start();
		GameApplication.properties.setProperty("CHECK_FILES_URL", "http://127.0.0.1:" + redirect.getAddress().getPort() + "/files");
		VerifyActivity verify = UpdateFlow.start();
		assertTrue(step(() -> loginOpened(verify), 20000));
		redirect.stop(0);
	}

	@Test
	public void noDownloadAddressStillOpensLogin() throws Exception {
		// The download address lookup now goes to a path the server does not serve.
		GameApplication.properties.setProperty("DOWN_URL", "{0}/update/gone");
		// With lib 2 and res 2 gone there is no package to fetch, so the run goes straight to the
		// file check.
		server.removePackage(GameServer.LIB, 2);
		server.removePackage(GameServer.RES, 2);
		// A device file list that names a file not on disk. It stays missing, because no download
		// address was found.
		write(game("files.txt"), "0\tgameData/extra.json\n");
		VerifyActivity verify = UpdateFlow.start();
		assertTrue(step(() -> loginOpened(verify), 20000));
		assertFalse(game("gameData/extra.json").exists());
	}

	@Test
	public void aFileWhoseConnectionDropsIsNotKept() throws Exception {
		// A raw socket server on a free local port, used as both the address service and the CDN.
		ServerSocket cdn = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		new Thread(() -> {
			while (!cdn.isClosed()) {
				try (Socket s = cdn.accept()) {
					// Only the first request line is read. A request for "/down " gets the address
					// document pointing back at this socket; anything else is a file request.
					boolean address = new BufferedReader(new InputStreamReader(s.getInputStream())).readLine().contains("/down ");
					// A file request gets 4 bytes of body while the header announces 100.
					String body = address ? "<cdn url=\"http://127.0.0.1:" + cdn.getLocalPort() + "/\"/>" : "{\"ev";
					s.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Length: " + (address ? body.length() : 100)
							+ "\r\n\r\n" + body).getBytes(StandardCharsets.UTF_8));
					if (!address) {
						// Linger 0 makes the closing socket send a reset instead of an orderly
						// close. After 300 ms the client therefore sees a dropped connection
						// rather than just a short body.
						Thread.sleep(300);
						s.setSoLinger(true, 0);
					}
				} catch (Exception e) {
				}
			}
		}).start();
		GameApplication.properties.setProperty("DOWN_URL", "http://127.0.0.1:" + cdn.getLocalPort() + "/down");
		VerifyActivity verify = UpdateFlow.start();
		assertTrue(step(() -> loginOpened(verify), 20000));
		cdn.close();
		// The partly received file is not left in place.
		assertFalse(game("gameData/extra.json").exists());
	}

	@Test
	public void noUpdateGoesToClearingThenTheLocalFileList() throws Exception {
		server.removePackage(GameServer.LIB, 2);
		server.removePackage(GameServer.RES, 2);
		// A package left over from an earlier run. The clearing step must remove the whole updates
		// folder.
		write(game("updates/9/res9.zip"), "left from an old run");
		write(game("files.txt"), "0\tgameData/extra.json\n");
		VerifyActivity verify = UpdateFlow.start();
		assertTrue(step(() -> loginOpened(verify), 20000));
		// lib 1 and res 1 were sent: the server (newest 1) offered nothing
		assertFalse(UpdateFlow.notices.toString().contains("Downloading resources"));
		assertFalse(game("updates").exists());
		// no redirect for an up-to-date client: files.txt on the device (kept) named the missing file
		assertEquals("0\tgameData/extra.json\n", read(game("files.txt")));
		assertEquals("{\"event\":\"summer\"}\n", read(game("gameData/extra.json")));
	}

	@Test
	public void resCheckWithABadAnswerShowsTheParseDialog() throws Exception {
		VerifyActivity verify = UpdateFlow.start();
		// Waits until the activity's handler is the resource-check state. Only then does the
		// server start sending garbage, so the earlier checks still get good answers.
		assertTrue(step(() -> verify.handler.getClass().getSimpleName().equals("RESHandler"), 20000));
		// Every answer from now on is garbage, including the resource check's.
		server.setGarbage(true);
		assertTrue(step(() -> shows("confirm_dialog_content_failed_parse"), 10000));
		assertFalse(loginOpened(verify));
	}

	@Test
	public void resCheckWithTheServerDownShowsTheNetworkDialog() throws Exception {
		VerifyActivity verify = UpdateFlow.start();
		assertTrue(step(() -> verify.handler.getClass().getSimpleName().equals("RESHandler"), 20000));
		// Stopped at the same point, so only the resource check meets the dead server.
		server.stop();
		assertTrue(step(() -> shows("confirm_dialog_content_failed_network"), 10000));
		assertFalse(loginOpened(verify));
	}

	@Test
	public void downloadResumesFromThePartitionFilesOnDisk() throws Exception {
		byte[] zip = GameServer.zip("ui/big.txt", text(3000));
		// The partition size. Partition i covers bytes i*critical up to the smaller of
		// (i+1)*critical and the file length.
		int critical = GameApplication.getInstance().getInteger("PARTITION_CRITICAL");
		// what an earlier run left: partition 0 done, 1 half done, the others only begun, a merge cut short
		String dir = game("updates/3").getPath();
		// A leftover merge file. If the download appended to it instead of starting the merge
		// fresh, the package would not match the zip.
		write(new File(dir, "res3.zip.tmp"), "merged bytes of an earlier try");
		String prefix = new DownloadEntity("", dir, "res3.zip").getFileprefix();
		for (int i = 0; i < MultiDownloadPartition.getPartitionCount(zip.length, critical); i++) {
			MultiDownloadPartition p = new MultiDownloadPartition(dir, MultiDownloadPartition.getPartitonFilename(prefix, i),
					i * critical, Math.min((i + 1) * critical, zip.length));
			// Partition 0 gets all its bytes, partition 1 gets a third of them, the rest none.
			// With critical 1000, for example, partition 1's temp file holds bytes 1000 to 1332.
			int have = i == 0 ? critical : i == 1 ? critical / 3 : 0;
			Files.write(new File(p.getTempPath()).toPath(), Arrays.copyOfRange(zip, i * critical, i * critical + have),
					StandardOpenOption.APPEND);
			if (i == 0) {
				// Renaming the temp file to the real path marks partition 0 as finished.
				assertTrue(new File(p.getTempPath()).renameTo(new File(p.getRealPath())));
			}
		}
		// the server's bytes differ where the disk has them: fetched again they would spoil the file
		byte[] served = zip.clone();
		// Flips exactly the bytes already on disk, the first critical + critical/3. If those
		// ranges were fetched again, the merged package would differ from zip.
		for (int i = 0; i < critical + critical / 3; i++) {
			served[i] ^= 0x55;
		}
		server.addPackage(GameServer.RES, 3, served);
		VerifyActivity verify = UpdateFlow.start();
		File pkg = game("updates/3/res3.zip");
		assertTrue(step(pkg::exists, 20000));
		// Equal bytes show that the finished partition and the partial one were reused and only
		// the missing bytes were fetched.
		assertArrayEquals(zip, Files.readAllBytes(pkg.toPath()));
		assertTrue(step(() -> loginOpened(verify), 20000));
	}

	@Test
	public void packageTheServerNoLongerHasIsSkipped() throws Exception {
		server.addPackage(GameServer.RES, 3, GameServer.zip("ui/only3.txt", "3"));
		VerifyActivity verify = UpdateFlow.start();
		// Waits until the download of package 3 has begun, then the server drops it.
		assertTrue(step(() -> ResUpdateView.noticString.startsWith("Downloading resources"), 20000));
		server.removePackage(GameServer.RES, 3);
		assertTrue(step(() -> loginOpened(verify), 20000));
		// Nothing from the dropped package is unpacked, while the default package's files still
		// are. No dialog is left open.
		assertFalse(game("ui/only3.txt").exists());
		assertTrue(game("gameData/hero.json").exists());
		assertEquals("", dialog());
	}

	@Test
	public void deleteListRemovesFilesInsideTheGamePathOnly() throws Exception {
		File inside = game("old/gone.txt");
		// A path that climbs out of the game path through "..".
		File outside = game("../outside.txt");
		write(inside, "old");
		write(outside, "not the game's");
		// The delete list for version 2 names one file inside the game path and one outside it.
		server.setDeleteList(2, "old/gone.txt", "../outside.txt");
		VerifyActivity verify = UpdateFlow.start();
		assertTrue(step(() -> loginOpened(verify), 20000));
		assertFalse(inside.exists());
		assertTrue(outside.exists());
		assertTrue(game("gameData/hero.json").exists());
	}

	@Test
	public void brokenPackageFailsTheUnzipAndIsDeleted() throws Exception {
		byte[] zip = GameServer.zip("libbig.txt", text(4000));
		// Only the first half of the zip is served, so the download completes but the unzip fails.
		server.addPackage(GameServer.LIB, 3, Arrays.copyOf(zip, zip.length / 2));
		VerifyActivity verify = UpdateFlow.start();
		File pkg = game("updates/3/lib3.zip");
		assertTrue(step(pkg::exists, 20000));
		assertTrue(step(() -> shows("confirm_dialog_content_failed_io"), 10000));
		// The broken package is removed and the flow stops at the IO dialog.
		assertFalse(pkg.exists());
		assertFalse(loginOpened(verify));
	}

	@Test
	public void localFileListTextureSuffixesAndNothingOutsideTheGamePath() throws Exception {
		GameApplication.properties.setProperty("USE_LOCAL_FILELIST", "true");
		server.removePackage(GameServer.LIB, 2);
		server.removePackage(GameServer.RES, 2);
		server.putCdnFile("ui/logo.gnp", new byte[] { 1 });
		server.putCdnFile("../outside.txt", new byte[] { 2 });
		// A compressed texture on disk under the same name as the listed .gnp file.
		write(game("ui/logo.mkp"), "the same texture, compressed");
		write(new File(GameApplication.getInstance().getString("RES_VER_PATH", GameApplication.getGamePath())),
				"1\n" + EncryptUtil.MD5Purity("1") + "\ngameData/extra.json\nui/logo.gnp\n../outside.txt\n");
		VerifyActivity verify = UpdateFlow.start();
		assertTrue(step(() -> loginOpened(verify), 20000));
		// The local list is used, so no files.txt is written.
		assertFalse(game("files.txt").exists());
		assertEquals("{\"event\":\"summer\"}\n", read(game("gameData/extra.json")));
		// The .gnp is not fetched while the .mkp of the same name is present. The path outside the
		// game path is not written either.
		assertFalse(game("ui/logo.gnp").exists());
		assertFalse(game("../outside.txt").exists());
	}

	@Test
	public void tooManyNetworkFaultsShowTheNetworkDialog() throws Exception {
		VerifyActivity verify = UpdateFlow.start();
		assertTrue(step(() -> ResUpdateView.noticString.startsWith("Downloading resources"), 20000));
		// The server goes down while the resources download, so each later request fails until the
		// network dialog shows.
		server.stop();
		assertTrue(step(() -> shows("confirm_dialog_content_failed_network"), 20000));
		assertFalse(loginOpened(verify));
	}

	/**
	 * Shadow that makes every storage check report too little space.
	 */
	@Implements(Util.class)
	public static class NoSpace {
		@Implementation
		protected static boolean hasEnoughStore(long size) {
			return false;
		}
	}

	@Test
	@Config(shadows = NoSpace.class)
	public void noSpaceShowsItsDialog() throws Exception {
		VerifyActivity verify = UpdateFlow.start();
		assertTrue(step(() -> shows("confirm_dialog_content_failed_io_insufficient"), 20000));
		assertFalse(loginOpened(verify));
	}
}
