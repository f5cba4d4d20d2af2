/*
 * Tests LocalDialogService, which keeps local notifications sent as '#'-separated "add" and
 * "delete" commands in the "info" extra. Each add is saved in the localService_keys preferences
 * and gets a Timer scheduled by its last field, the day rule. Commands reach the service through
 * ServiceController start calls, or from the game through CPPManager. The service's private
 * infoList is read by reflection to check live entries and timers. Other tests cover replacing and
 * deleting across a restart, and the boot broadcast that starts both services.
 */
package proj.pushservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import proj.AppTestSupport;
import proj.unions.cppmanager.CPPManager;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationTest {
	/**
	 * One hour in milliseconds, the period of day rule 2.
	 */
	private static final long HOUR = 3600000L;
	private final Application app = RuntimeEnvironment.getApplication();
	private final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

	/** Job 2: "add" from the C++ side is saved and, with day 1, shown at once. */
	@Test
	public void addFromGameIsSavedAndNotified() throws Exception {
		Activity game = Robolectric.setupActivity(Activity.class);
		CPPManager.getInstance().setCurActivity(game);
		String info = "add#gift#Your gift is ready#0#0#1";
		CPPManager.getInstance().recvMsgFromCPlusPlus("Third_Local_Service_C2J", info, "{}");
		// Replays the service intent the game activity started, so the service sees the same info.
		Robolectric.buildService(LocalDialogService.class, shadowOf(game).getNextStartedService()).create().startCommand(0, 1);
		// Each add is stored under "key_" plus its key.
		assertEquals(info, app.getSharedPreferences("localService_keys", Context.MODE_PRIVATE).getString("key_gift", null));
		assertTrue(AppTestSupport.runUntil(() -> shadowOf(nm).size() == 1, 5000));
		PushNotificationTest.assertNotification(shadowOf(nm).getNotification(0), "Your gift is ready");
	}

	/** Day rules for 00:00, a time already past today: 0 nothing, 1/4/5 at once, 2 next hour then hourly, 3 tomorrow then daily. */
	@Test
	public void dayRulesForATimePastToday() throws Exception {
		Calendar c = Calendar.getInstance();
		// Waits while the time is within 3 s of an hour boundary. (seconds past the hour + 3) %
		// 3600 is below 6 only from 59:57 to 00:02. For example, at 10:59:58 the value is 3601 %
		// 3600 = 1, so it sleeps. This stops the hour from turning between this computation and
		// the service's own scheduling.
		while ((c.get(Calendar.MINUTE) * 60 + c.get(Calendar.SECOND) + 3) % 3600 < 6) {
			Thread.sleep(500); // keep clear of the hour turning while scheduling
			c = Calendar.getInstance();
		}
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		// The start of the current hour plus one hour.
		long nextHour = c.getTimeInMillis() + HOUR;
		c.set(Calendar.HOUR_OF_DAY, 0);
		// Midnight today plus 24 hours, that is, the next midnight.
		long tomorrow = c.getTimeInMillis() + 24 * HOUR;
		long before = System.currentTimeMillis();
		ServiceController<LocalDialogService> s = Robolectric.buildService(LocalDialogService.class).create();
		for (int day = 0; day <= 5; day++) {
			send(s, "add#d" + day + "#day " + day + "#0#0#" + day);
		}
		Map<String, LocalDialogService.DialogInfo> e = entries(s.get());
		assertEquals(6, e.size());
		assertTrue(AppTestSupport.runUntil(() -> shadowOf(nm).size() == 1, 5000));
		long after = System.currentTimeMillis();
		// A task that was never scheduled has no execution time and reports 0.
		assertEquals(0, e.get("d0").task.scheduledExecutionTime()); // never scheduled
		for (String once : new String[] { "d1", "d4", "d5" }) {
			long at = e.get(once).task.scheduledExecutionTime();
			// Each of day rules 1, 4 and 5 ran between the moments before and after sending.
			assertTrue(once, at >= before && at <= after);
		}
		// before its first run a repeating task reports its first time minus one period
		assertEquals(nextHour, e.get("d2").task.scheduledExecutionTime() + HOUR, 2000);
		assertEquals(tomorrow, e.get("d3").task.scheduledExecutionTime() + 24 * HOUR, 2000);
	}

	/** An add replaces its key's earlier one, delete cancels; a restart without info replays the saved entries. */
	@Test
	public void replaceAndDeleteHoldAcrossRestart() throws Exception {
		ServiceController<LocalDialogService> s = Robolectric.buildService(LocalDialogService.class).create();
		send(s, "add#a#First#0#0#3", "add#b#Gone#0#0#3");
		// Keeps the first entries, so their timers can be checked once they are replaced.
		Map<String, LocalDialogService.DialogInfo> old = entries(s.get());
		send(s, "add#a#Second#0#0#3", "delete#b", "add#c#Now#0#0#1");
		assertCancelled(old.get("a"));
		assertCancelled(old.get("b"));
		assertKeys(s.get(), "a=Second", "c=Now");
		assertTrue(AppTestSupport.runUntil(() -> shadowOf(nm).size() == 1, 5000));
		// Clears the first notification, so the count after the restart shows only the replayed
		// entry.
		nm.cancelAll();

		s.destroy();
		// Destroying the service starts it again with an intent that has no info.
		Intent restart = shadowOf(app).getNextStartedService();
		assertNull(restart.getStringExtra("info"));
		// Started without info, the service rebuilds its entries from the saved preferences.
		LocalDialogService again = Robolectric.buildService(LocalDialogService.class, restart).create().startCommand(0, 1).get();
		assertKeys(again, "a=Second", "c=Now");
		assertTrue(AppTestSupport.runUntil(() -> shadowOf(nm).size() == 1, 5000));
		PushNotificationTest.assertNotification(shadowOf(nm).getNotification(0), "Now");
	}

	/** Job 3: boot completed starts both services, without info. */
	@Test
	public void bootStartsBothServices() {
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		Intent push = shadowOf(app).getNextStartedService();
		Intent local = shadowOf(app).getNextStartedService();
		assertEquals(CreateDialogService.class.getName(), push.getComponent().getClassName());
		assertEquals(LocalDialogService.class.getName(), local.getComponent().getClassName());
		assertNull(push.getStringExtra("info"));
		assertNull(local.getStringExtra("info"));
	}

	/**
	 * Each info goes in its own start command on the same service instance, in order.
	 */
	private void send(ServiceController<LocalDialogService> s, String... infos) {
		for (String info : infos) {
			s.withIntent(new Intent(app, LocalDialogService.class).putExtra("info", info)).startCommand(0, 1);
		}
	}

	/** The live entries by key. */
	private static Map<String, LocalDialogService.DialogInfo> entries(LocalDialogService s) throws Exception {
		// infoList is private, so it is read by reflection.
		Field f = LocalDialogService.class.getDeclaredField("infoList");
		f.setAccessible(true);
		Map<String, LocalDialogService.DialogInfo> m = new HashMap<>();
		for (LocalDialogService.DialogInfo d : (List<LocalDialogService.DialogInfo>) f.get(s)) {
			// A key that appears twice keeps its last entry.
			m.put(d.key, d);
		}
		return m;
	}

	private static void assertKeys(LocalDialogService s, String... keyContent) throws Exception {
		Map<String, LocalDialogService.DialogInfo> e = entries(s);
		assertEquals(keyContent.length, e.size());
		for (String kc : keyContent) {
			// Each "k=text" pair uses a one-character key: the character before '=' is the key,
			// and everything after '=' is the content.
			assertEquals(kc.substring(2), e.get(kc.substring(0, 1)).content);
		}
	}

	/** A cancelled timer takes no more tasks. */
	private static void assertCancelled(LocalDialogService.DialogInfo d) {
		// java.util.Timer rejects any schedule after cancel with IllegalStateException.
		assertThrows(IllegalStateException.class, () -> d.timer.schedule(new TimerTask() {
			@Override
			public void run() {
			}
		}, HOUR));
	}
}
