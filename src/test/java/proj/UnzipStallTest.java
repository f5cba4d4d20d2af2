package proj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static proj.UpdateFlow.step;

import android.content.DialogInterface;

import java.io.File;
import java.io.RandomAccessFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import proj.syjt.VerifyActivity;
import proj.util.I18n;
import standin.GameServer;

/**
 * An unzip that stalls gives the unzip-failure dialog, whose OK deletes the package. Own
 * class: the stalled unzip thread and the exit the OK queues must not reach another test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class UnzipStallTest {
	@Test
	public void stalledUnzipShowsTheUnzipDialogAndOkDeletesThePackage() throws Exception {
		GameServer server = UpdateFlow.server();
		server.addPackage(GameServer.RES, 3, GameServer.zip("ui/x.txt", "x"));
		// the downloaded package is a pipe held open: its unzip waits for bytes that never come
		File pkg = UpdateFlow.game("updates/3/res3.zip");
		pkg.getParentFile().mkdirs();
		assertEquals(0, new ProcessBuilder("mkfifo", pkg.getPath()).start().waitFor());
		try (RandomAccessFile pipe = new RandomAccessFile(pkg, "rw")) {
			VerifyActivity verify = UpdateFlow.start();
			assertTrue(step(() -> I18n.translate("confirm_dialog_content_failed_unzip").equals(UpdateFlow.dialog()), 30000));
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			// run only up to the click (the exit it sends next would end the JVM)
			assertTrue(step(() -> !pkg.exists(), 5000));
			assertFalse(UpdateFlow.loginOpened(verify));
		}
		server.stop();
	}
}
