/*
 * Schedules local notifications from commands of the form op#key#content#hour#minute#mode, sent in
 * the info extra. onStart saves each command under key_ plus its key in the localService_keys
 * preferences and passes it to parseInfoStr. When the intent carries no command, every saved
 * command is replayed instead. An add replaces any DialogInfo with the same key and starts a new
 * one, whose own Timer fires once or repeatedly; a delete cancels it. onDestroy cancels all timers
 * and starts the service again.
 */
package proj.pushservice;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.widget.RemoteViews;

import com.u8.sdk.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import proj.entry.Constant;
import proj.unions.third.ShowPicture;

/**
 * 本地通知
 *
 */
public class LocalDialogService extends Service implements Constant {

	private static String pre_key = "key_";
	private ArrayList<DialogInfo> infoList = new ArrayList<DialogInfo>();

	private void parseInfoStr(String str) {
		Log.d("localDialogService", "info = " + str);
		// An add needs six fields, e.g. "add#k1#Hello#20#30#3" for a daily alert at 20:30; with
		// fewer, the array index or parseInt throws.
		String[] strs = str.split("#");
		if (strs.length >= 2) {
			String op = strs[0];
			String key = strs[1];
			if (op.equals("add")) {
				// Removing first keeps at most one DialogInfo per key, so re-adding a key
				// reschedules it instead of stacking timers.
				removeInfo(key);
				String content = strs[2];
				int hour = Integer.parseInt(strs[3]);
				int min = Integer.parseInt(strs[4]);
				int day = Integer.parseInt(strs[5]);
				DialogInfo info = new DialogInfo(LocalDialogService.this, key);
				if (info.start(content, hour, min, day))
					infoList.add(info);
			} else if (op.equals("delete")) {
				removeInfo(key);
			}
		}
	}

	private void removeInfo(String key) {
		DialogInfo found = null;
		for (DialogInfo info : infoList) {
			// With duplicate keys the last match would win, but the removal before each add keeps
			// keys unique.
			if (info.key.equals(key))
				found = info;

		}

		if (found != null) {
			found.cancel();
			infoList.remove(found);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		for (DialogInfo info : infoList)
			info.cancel();
		infoList.clear();
		Log.d("localDialogService", "LocalDialogService:onDestroy");
		Intent intentOnDestroy = new Intent();
		intentOnDestroy.setClass(this, LocalDialogService.class);
		this.startService(intentOnDestroy);
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		try {
			// A missing intent or extra gives null, and the split below throws
			// NullPointerException, which sends control to the replay in the catch.
			String info = intent.getStringExtra("info");
			// 保存参数的key列表
			String arr[] = info.split("#");
			String key = "";
			if (arr.length >= 2) {
				key = arr[1];
				SharedPreferences sp = getSharedPreferences(
						"localService_keys", MODE_PRIVATE);
				SharedPreferences.Editor editor = sp.edit();
				// A delete command is stored too, replacing the saved add for its key, so a later
				// replay schedules nothing for that key.
				editor.putString(pre_key + key, info);
				editor.commit();
			}
			parseInfoStr(info);
		} catch (NullPointerException e) {
			List<String> list = new ArrayList<String>();
			SharedPreferences sp = getSharedPreferences("localService_keys",
					MODE_PRIVATE);
			// Saved commands replay in the map's iteration order, which is unspecified.
			Map m = sp.getAll();
			Iterator<String> iter = m.keySet().iterator();
			while (iter.hasNext()) {
				String key = iter.next();
				if (key.startsWith(pre_key)) {
					String value = sp.getString(key, "");
					list.add(value);
				}
			}
			for (String info : list) {
				parseInfoStr(info);
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return super.onStartCommand(intent, flags, startId);
	}

	class DialogInfo {
		public Timer timer = new Timer();
		/**
		 * Created in the constructor, which runs from onStart on the service's thread, so
		 * notifications are built on that thread while the task only posts message 1.
		 */
		Handler myHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 1: {
					// Always id 0, so an alert from any key replaces the one currently shown.
					create_notification(0, "标题", content);
					break;
				}
				}

			}
		};
		public TimerTask task = new TimerTask() {
			@Override
			public void run() {
				Message message = new Message();
				message.what = 1;
				myHandler.sendMessage(message);
			}
		};

		public String key = "";
		public String content = "";
		public Service service;

		public DialogInfo(Service service, String key) {
			this.service = service;
			this.key = key;

		}

		private void create_notification(int index, String title, String content) {
			String product_name = service.getString(R.string.app_name);
			// getSystemService and getPackageName come from the enclosing LocalDialogService, not
			// from the service field.
			NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			Notification notification = new Notification(R.drawable.icon,
					product_name, System.currentTimeMillis());
			notification.flags = Notification.FLAG_AUTO_CANCEL;

			Intent intent = new Intent(service, ShowPicture.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TOP);

			PendingIntent contentIntent = PendingIntent.getActivity(service,
					R.string.app_name, intent,
					PendingIntent.FLAG_UPDATE_CURRENT);

			RemoteViews rv = new RemoteViews(getPackageName(),
					R.layout.custom_notification);
			rv.setImageViewResource(R.id.image, R.drawable.icon);
			rv.setTextViewText(R.id.text, content);
			rv.setTextViewText(R.id.titie, product_name);
			notification.contentView = rv;
			notification.contentIntent = contentIntent;
			manager.notify(index, notification);
			Log.d("localDialogService", "content = " + content);
		}

		public void cancel() {
			timer.cancel();
		}

		public boolean start(String content, int hour, int min, int day) {
			this.content = content;
			Calendar now = Calendar.getInstance();
			Calendar start = Calendar.getInstance();
			int nowYear = now.get(Calendar.YEAR);
			int nowMonth = now.get(Calendar.MONTH);
			int nowDay = now.get(Calendar.DAY_OF_MONTH);
			int nowHour = now.get(Calendar.HOUR_OF_DAY);
			int nowMin = now.get(Calendar.MINUTE);
			int nowSec = now.get(Calendar.SECOND);

			// The target is today's date at hour:min:00, so ms lies within about a day either side
			// and turns negative once that time has passed.
			start.set(nowYear, nowMonth, nowDay, hour, min, 0);
			long ms = start.getTimeInMillis() - now.getTimeInMillis();
			if (day == 0) // 当天一次
			{
				long startWait = 0;
				// Mode 0 fires once today, only if the time is still ahead; at or after it,
				// nothing is scheduled.
				if (ms > 0)
					startWait = ms;
				else
					startWait = -1;
				if (startWait >= 0)
					timer.schedule(task, startWait);
			} else if (day == 1) // 立即
			{
				timer.schedule(task, 0);
			} else if (day == 2) // 每小时
			{
				long startWait = 0;
				if (ms > 0)
					startWait = ms;
				else {
					if (ms < 0) {
						long delay = 1000 * 60 * 60;
						// Example: 90 minutes after the target, ms is -5,400,000; the remainder is
						// -1,800,000, and adding one hour gives 1,800,000, so the next hourly
						// alert comes in 30 minutes.
						startWait = ms % delay + delay;
					}
				}
				timer.schedule(task, startWait, 1000 * 60 * 60);

			} else if (day == 3) // 每天
			{
				long startWait = 0;
				if (ms > 0)
					startWait = ms;
				else {
					if (ms < 0) {
						long delay = 1000 * 60 * 60 * 24;
						// Example: a target of 8:00 at 10:00 gives ms -7,200,000 and a first wait
						// of 79,200,000 ms, which is the next 8:00.
						startWait = ms + delay;
					}
				}
				timer.schedule(task, startWait, 1000 * 60 * 60 * 24);

			} else if (day == 4) {
				timer.schedule(task, 0);
			} else if (day == 5) {
				timer.schedule(task, 0);
			}

			// Returns true for every mode, including those that schedule nothing, so parseInfoStr
			// always adds the info to infoList.
			return true;

		}
	}

}
