package proj.unions;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;

import proj.syjt.MyHandler;

/**
 * 第三方平台接入基类: the game's activities hand their lifecycle, back key, exit, payment and the
 * handler messages they don't know here. The lifecycle hooks do nothing unless a platform needs
 * them.
 */
public abstract class AbsThird {

	public void onCreate(Activity activity, Bundle savedInstanceState) {
	}

	public void onStart(Activity activity) {
	}

	public void onResume(Activity activity) {
	}

	public void onPause(Activity activity) {
	}

	public void onStop(Activity activity) {
	}

	public void onDestroy(Activity activity) {
	}

	public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
	}

	public void onKeyDown(Activity activity, int keyCode, KeyEvent event) {
	}

	public void handleMessage(Message msg, MyHandler handler) {
	}

	/**
	 * true when the platform takes the exit over; it must not call GameApplication.exit(), which
	 * asks here first.
	 */
	public abstract boolean onExit(Activity activity);

	/**
	 * data holds the PAY_* keys CPPManager puts.
	 */
	public abstract void doPay(Activity activity, Bundle data);
}
