/*
 * Keeps one lazily created receiver for system locale-change broadcasts, with a registered flag so
 * that register and unregister act only when the receiver is in the opposite state.
 */
package proj.entry;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public class LocaleMoniter extends BroadcastReceiver {
	private static LocaleMoniter instance;
	
	/**
	 * Tracks registration so a second register is skipped and unregister is never called for an
	 * unregistered receiver, which the platform rejects with an exception.
	 */
	private boolean registered;
	
	static {
		instance = null;
	}
	
	private LocaleMoniter() {
		registered = false;
	};
	
	public static LocaleMoniter getInstance() {
		if(instance == null) {
			instance = new LocaleMoniter();
		}
		return instance;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if(action.compareTo(Intent.ACTION_LOCALE_CHANGED) == 0) {
			
		}
	}
	
	public void register(Context ctx) {
		if(registered == false) {
			IntentFilter filter = new IntentFilter(Intent.ACTION_LOCALE_CHANGED);
			ctx.registerReceiver(this, filter);
			registered = true;
		}
	}
	
	public void unregister(Context ctx) {
		if(registered == true) {
			ctx.unregisterReceiver(this);
			registered = false;
		}
	}
}
