/*
 * Tests CreateDialogService, which saves the role info it is started with. The service polls the
 * push server on its own Timer about 10 s after creation and posts one custom notification per
 * alert it gets back. One test goes from the game's role report through saving, a simulated
 * process death and a start without info, to the notifications the poll posts. Another checks that
 * a server that is down, or one that answers with a non-array, posts nothing. poll() waits for
 * each service's first poll by queueing a latch task on that service's timer and captures what the
 * in-process server prints. assertNotification is shared with LocalNotificationTest.
 */
package proj.pushservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.u8.sdk.R;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import proj.AppTestSupport;
import proj.core.GameApplication;
import proj.unions.cppmanager.CPPManager;
import proj.unions.third.ShowPicture;

@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

	/** Job 1: info from the role report is saved, restored at boot, posted 10 s after creation; each alert is shown. */
	@Test
	public void roleInfoIsSavedRestoredPostedAndEachAlertNotified() throws Exception {
		// The shared server will answer the push poll with these two alerts.
		AppTestSupport.server().setPushAlerts("Event one", "Event two");
		Activity game = Robolectric.setupActivity(Activity.class);
		CPPManager.getInstance().setCurActivity(game);
		CPPManager.getInstance().recvMsgFromCPlusPlus("Third_RoleInfo_Has_Finished_C2J", "101#2#6", "{}");
		Intent started = shadowOf(game).getNextStartedService();
		String info = started.getStringExtra("info");
		CreateDialogService first = Robolectric.buildService(CreateDialogService.class, started).create()
				.startCommand(0, 1).get();
		// The started service stores its info in the "ids" preferences, where a later start can
		// read it back.
		assertEquals(info, app.getSharedPreferences("ids", Context.MODE_PRIVATE).getString("info", null));

		// the process dies (its timer and static info go); after boot the service starts without info
		first.timer.cancel();
		// The static info is cleared by reflection, as a new process would start with it empty.
		Field field = CreateDialogService.class.getDeclaredField("info");
		field.setAccessible(true);
		field.set(null, "");
		ServiceController<CreateDialogService> boot = Robolectric.buildService(CreateDialogService.class).create()
				.startCommand(0, 1);
		String served = poll(boot.get());
		// The server printed the restored info, so the poll sent the saved info, not the empty
		// static one.
		assertTrue(served, served.contains("push info:" + info + "\n"));
		assertEquals(2, shadowOf(nm).size());
		assertNotification(shadowOf(nm).getNotification(0), "Event one");
		assertNotification(shadowOf(nm).getNotification(1), "Event two");

		boot.destroy();
		// Destroying the service starts it again.
		assertEquals(CreateDialogService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	/** A push server that is down, or answers JSON that is no array, gives no notification. */
	@Test
	public void downServerOrNonArrayAnswerGivesNone() throws Exception {
		AppTestSupport.server();
		String url = GameApplication.properties.getProperty("PUSH_SERVICES_URL");
		GameApplication.properties.setProperty("PUSH_SERVICES_URL", url.replace("/push", "/cpi/crash")); // {"en":0}
		CreateDialogService object = Robolectric.buildService(CreateDialogService.class).create().startCommand(0, 1).get();
		// Nothing listens on port 1, so this service's poll fails to connect.
		GameApplication.properties.setProperty("PUSH_SERVICES_URL", "http://127.0.0.1:1/push");
		CreateDialogService down = Robolectric.buildService(CreateDialogService.class).create().startCommand(0, 1).get();
		poll(object, down);
		assertEquals(0, shadowOf(nm).size());
	}

	/** Waits until the first poll of each service has run (and its notifications are posted); returns what the server printed. */
	private static String poll(CreateDialogService... services) throws Exception {
		// One count per service; each reaches zero once that service's first poll is done.
		CountDownLatch done = new CountDownLatch(services.length);
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// The server runs in this process and prints to System.out, so output is captured here and
		// restored in the finally block even when the wait fails.
		System.setOut(new PrintStream(printed, true));
		try {
			for (CreateDialogService s : services) {
				// same timer thread, due after the service's own task
				s.timer.schedule(new TimerTask() {
					@Override
					public void run() {
						done.countDown();
					}
				}, 10100);
			}
			assertTrue(AppTestSupport.runUntil(() -> done.getCount() == 0, 20000));
			// Notifications handed to the main looper are posted before the counts are read.
			shadowOf(Looper.getMainLooper()).idle();
		} finally {
			System.setOut(out);
		}
		return printed.toString();
	}

	/** The custom_notification layout: icon, app name, text; a tap opens ShowPicture. */
	static void assertNotification(Notification n, String text) {
		Context app = RuntimeEnvironment.getApplication();
		assertEquals(R.layout.custom_notification, n.contentView.getLayoutId());
		View v = n.contentView.apply(app, null);
		// The image view's drawable must have been created from the app icon resource.
		assertEquals(R.drawable.icon, shadowOf(((ImageView) v.findViewById(R.id.image)).getDrawable()).getCreatedFromResId());
		assertEquals(app.getString(R.string.app_name), ((TextView) v.findViewById(R.id.titie)).getText().toString());
		assertEquals(text, ((TextView) v.findViewById(R.id.text)).getText().toString());
		assertEquals(ShowPicture.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
	}
}
