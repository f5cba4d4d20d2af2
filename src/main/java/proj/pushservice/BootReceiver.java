/*
 * Starts both notification services when a broadcast arrives; neither intent carries an info
 * extra, so each service restores its saved settings from preferences.
 */
package proj.pushservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * 开机自启动服务
 *
 */

public class BootReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		// 通过TIMER定时器启动推送通知推送服务
		Intent intentStart = new Intent(context, CreateDialogService.class);
		context.startService(intentStart);
		//通过定时通知服务
		Log.d("localDialogService", "BootReceiver:onReceive");
		Intent intentStartLocal = new Intent(context, LocalDialogService.class);
		context.startService(intentStartLocal);
	}
}
