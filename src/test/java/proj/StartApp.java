/*
 * Boots the launcher and follows each activity it starts for up to two minutes, printing changes
 * to the update screen, each new dialog and each message sent to C++. It stops once the login
 * screen has signed in and at least one message has gone out. The screen is saved as a PNG under
 * target each time the app moves on, and once more at the end.
 */
package proj;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import proj.syjt.LoginGameActivity;
import proj.syjt.ResUpdateView;
import proj.unions.third.ShowPicture;

/**
 * The start (README): boots the launcher in Robolectric against the stand-in server, lets the app
 * run, prints what each screen showed and saves a PNG of the screen it reached.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	/**
	 * These hold the last printed notice, bar and dialog, so that report prints only changes. sent
	 * is the number of Cocos2dxHelper messages already printed, and it also feeds the stop test.
	 */
	private String notice = "", bar = "";
	private AlertDialog dialog;
	private int sent;

	@Test
	public void start() throws Exception {
		System.out.println("[start] stand-in server on port " + AppTestSupport.server().getPort());
		Activity screen = Robolectric.setupActivity(ShowPicture.class);
		System.out.println("[screen] " + screen.getClass().getSimpleName());
		// Wall-clock cap of 120 s on the whole walk through the screens.
		long end = System.currentTimeMillis() + 120000;
		while (System.currentTimeMillis() < end) {
			// The condition is never true, so each pass simply lets the app run for 200 ms.
			AppTestSupport.runUntil(() -> false, 200);
			report();
			// getNextStartedActivity removes the intent from the queue, so each screen change is
			// handled once; the old screen is saved before the switch.
			Intent next = shadowOf(screen).getNextStartedActivity();
			if (next != null) {
				save(screen);
				// The next activity is built from the class named in the intent's component, and
				// it receives that intent.
				Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
				screen = Robolectric.buildActivity(type, next).setup().get();
				System.out.println("[screen] " + type.getSimpleName());
			} else if (screen instanceof LoginGameActivity && sent > 0 && ((LoginGameActivity) screen).isLogined()) {
				break;
			}
		}
		// One more half second of running, so that late output and the final screen are captured.
		AppTestSupport.runUntil(() -> false, 500);
		report();
		save(screen);
	}

	private static void save(Activity screen) throws Exception {
		View root = screen.getWindow().getDecorView();
		// The bitmap has the decor view's size. Real pixels depend on the class's NATIVE graphics
		// mode.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File("target/start-" + screen.getClass().getSimpleName() + ".png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("[start] screen saved: " + png.getAbsolutePath());
	}

	private void report() {
		if (!notice.equals(ResUpdateView.noticString) || !bar.equals(ResUpdateView.updateBarString)) {
			notice = ResUpdateView.noticString;
			bar = ResUpdateView.updateBarString;
			System.out.println("[update screen] notice: " + notice + " | bar: " + bar);
		}
		// Comparing identity with the last printed dialog prints each showing dialog once.
		AlertDialog latest = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		if (latest != null && latest != dialog && latest.isShowing()) {
			dialog = latest;
			System.out.println("[dialog] " + shadowOf(latest).getTitle() + ": " + shadowOf(latest).getMessage());
		}
		// Prints only the messages added since the last pass and advances sent past them.
		for (; sent < Cocos2dxHelper.messages.size(); sent++) {
			String[] m = Cocos2dxHelper.messages.get(sent);
			System.out.println("[to C++] " + m[0] + " " + m[1] + " " + m[2]);
		}
	}
}
