/*
 * Launches LoginGameActivity, passing the bundle it was given as the intent's extras, and then
 * posts message -1. It handles no messages and offers no dialogs.
 */
package proj.entry;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import proj.core.State;
import proj.debug.Logger;
import proj.syjt.LoginGameActivity;

public class GameState implements Constant,State {	
	private Logger logger;
	private Activity context;
	private Handler handler;
	private Bundle bundle;

	public GameState(Activity context,Bundle bundle, Handler handler,Logger logger) {
		super();
		this.context = context;
		this.handler = handler;
		this.logger = logger;
		this.bundle = bundle;
	}
	@Override
	public boolean handle(Message msg) {
		return false;
	}
	@Override
	public void onEntry() {		
		logger.debug("startActivity:Game");
		Intent intent = new Intent(context, LoginGameActivity.class);
		intent.putExtras(bundle);
		context.startActivity(intent);
		handler.sendEmptyMessage(-1);
	}
	@Override
	public void onExit() {
	}
	@Override
	public void onPause() {		
	}
	@Override
	public void onResume() {		
	}
	@Override
	public Dialog showDialog(int id) {
		return null;
	}
}
