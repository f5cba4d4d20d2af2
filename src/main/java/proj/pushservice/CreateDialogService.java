/*
 * Polls a push server on a timer and shows each returned alert as a status-bar notification.
 * onStart stores the info string from the starting intent, or reloads it from preferences.
 * onCreate schedules the TimerTask; its background run posts info to requestUrl, parses the reply
 * into datalist and sends message 1 to myHandler. The handler runs showDialog on the service's
 * thread, which builds one notification per alert. onDestroy cancels the timer and starts the
 * service again.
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
import android.widget.RemoteViews;

import com.u8.sdk.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;

import proj.core.GameApplication;
import proj.entry.Constant;
import proj.unions.general.L;
import proj.unions.third.ShowPicture;

/**
 * 通知服务 注册广播开机自启动服务
 *
 */
public class CreateDialogService extends Service implements Constant {
	/**
	 * Static, so the value outlives a single service instance in the process; the timer task sends
	 * whatever the latest onStart stored.
	 */
	private static String info = "";
	private NotificationManager manager;
	Timer timer = new Timer();

	private boolean reminder_flag = true;
	private String requestUrl = GameApplication.getKey("PUSH_SERVICES_URL");
	private String jsonStr = null;
	/**
	 * Written on the timer thread and read by showDialog on the handler's thread after message 1
	 * is posted.
	 */
	private List<Map<String, String>> datalist = new ArrayList<Map<String, String>>();

	private int delay_time = 1000 * 10;// 延时10秒进行第一次推送
	private int period_time = 1000 * 60 * 60 * 2;// 两小时推送一次

	/**
	 * Created while the service object is constructed, so it is bound to that thread's Looper, and
	 * showDialog runs there rather than on the timer thread.
	 */
	Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1: {
				showDialog();
				break;
			}
			}

		}
	};
	/**
	 * Runs on the Timer's background thread, which is why the network call happens here and the
	 * notification work is handed to myHandler.
	 */
	TimerTask task = new TimerTask() {
		@Override
		public void run() {
			if (reminder_flag) {
				MyHttpUtil myHttputil = new MyHttpUtil();
				// A request that throws yields null and a non-200 reply an empty string;
				// analyseJsonData turns both into an empty list, so showDialog posts nothing.
				jsonStr = myHttputil.getHttpStrByPost(requestUrl, info);
				datalist = myHttputil.analyseJsonData(jsonStr);
				Message message = new Message();
				message.what = 1;
				myHandler.sendMessage(message);
			}
		}
	};

	private void create_notification(int index, String title, String content) {
		String product_name = this.getString(R.string.app_name);
		manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		Notification notification = new Notification(R.drawable.icon,
				product_name, System.currentTimeMillis());
		notification.flags = Notification.FLAG_AUTO_CANCEL;

		Intent intent = new Intent(this, ShowPicture.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);

		// Every notification uses the same request code with FLAG_UPDATE_CURRENT, so they all
		// share one PendingIntent that opens ShowPicture.
		PendingIntent contentIntent = PendingIntent.getActivity(this,
				R.string.app_name, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		RemoteViews rv = new RemoteViews(getPackageName(),
				R.layout.custom_notification);
		rv.setImageViewResource(R.id.image, R.drawable.icon);
		rv.setTextViewText(R.id.text, content);
		rv.setTextViewText(R.id.titie, product_name);
		notification.contentView = rv;
		notification.contentIntent = contentIntent;
		// notify with an id already on screen replaces that notification, so each poll overwrites
		// the ones shown at the same indexes by the previous poll.
		manager.notify(index, notification);
	}

	class MyHttpUtil {

		public MyHttpUtil() {
			super();
		}

		/**
		 * Expects a JSON array of objects. For example, [{"alert":"a"},{"x":1}] gives one map,
		 * because an element without an alert string is skipped, while text that is not an array
		 * gives an empty list.
		 */
		public List<Map<String, String>> analyseJsonData(String data) {

			List<Map<String, String>> result = new ArrayList<Map<String, String>>();
			try {
				if (null != data && 0 != data.length()) {
					JSONArray jsonarray = new JSONArray(data);
					for (int i = 0; i < jsonarray.length(); i++) {
						Map<String, String> map = new HashMap<String, String>();
						try {
							map.put("alert", jsonarray.getJSONObject(i)
									.getString("alert"));
							result.add(map);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return result;
		}

		public String getHttpJsonDataByGet(String url) {
			String returnResult = null;
			try {
				HttpGet httpRequest = new HttpGet(url);
				HttpClient httpclient = new DefaultHttpClient();
				HttpResponse httpResponse = httpclient.execute(httpRequest);
				if (null != httpResponse) {
					HttpEntity entity = httpResponse.getEntity();
					InputStream is = entity.getContent();
					BufferedReader reader = new BufferedReader(
							new InputStreamReader(is));
					String line = "";
					returnResult = "";
					while ((line = reader.readLine()) != null) {
						returnResult += line;
					}
				}

			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return returnResult;
		}

		/**
		 * Sends info as a single url-encoded form field named info. It returns the body only on
		 * status 200, an empty string for any other status, and null when building or sending the
		 * request throws.
		 */
		public String getHttpStrByPost(String url,
				String infoGetInPhoneString) {
			L.d("use info data:" + infoGetInPhoneString);
			HttpPost httpRequest = new HttpPost(url);
			String returnString = "";
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			NameValuePair pair = new BasicNameValuePair("info",
					infoGetInPhoneString);
			params.add(pair);
			try {
				httpRequest.setEntity(new UrlEncodedFormEntity(params,
						"UTF-8"));
				HttpClient httpclient = new DefaultHttpClient();
				// 取得HttpResponse
				HttpResponse httpResponse = null;
				httpResponse = httpclient.execute(httpRequest);
				// 若状态码为200 ok
				if (httpResponse.getStatusLine().getStatusCode() == 200) {
					// 取出回应字串
					returnString = EntityUtils.toString(httpResponse
							.getEntity());
				}
			} catch (Exception e) {
				return null;
			}
			L.d("pushservice data:" + returnString);
			return returnString;

		}

	}

	private void showDialog() {
		if (datalist.size() != 0) {
			for (int i = 0; i < datalist.size(); i++) {
				// Indexes restart at 0 on each poll and double as the notification ids.
				create_notification(i, "标题", datalist.get(i).get("alert")
						.toString());
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// The first poll comes after delay_time, 10,000 ms, then one every period_time, 7,200,000
		// ms, all on the Timer's thread.
		timer.schedule(task, delay_time, period_time);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// This instance's poller ends; the new instance started below schedules its own.
		timer.cancel();
		Intent intentOnDestroy = new Intent();
		intentOnDestroy.setClass(this, CreateDialogService.class);
		this.startService(intentOnDestroy);
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		try {
			// A null intent or no "info" extra (start at boot) throws here, and the catch restores
			// info from the "ids" preferences.
			info = intent.getStringExtra("info").toString();
			L.d("get info data:" + info);

			// Saved in the ids preferences file, so a later start without the extra can restore it
			// in the catch below.
			SharedPreferences sp = getSharedPreferences("ids", MODE_PRIVATE);
			SharedPreferences.Editor editor = sp.edit();
			editor.putString("info", info);
			editor.commit();
		} catch (NullPointerException e) {
			SharedPreferences sp = getSharedPreferences("ids", MODE_PRIVATE);
			info = sp.getString("info", "");
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The default implementation calls onStart, so the info handling runs on every
		// startService call.
		return super.onStartCommand(intent, flags, startId);
	}

}
