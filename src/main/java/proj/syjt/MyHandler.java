/*
 * Routes Android messages by their what code to abstract UI hooks for input setup and completion,
 * text changes, a confirm dialog, opening a website and a missing library. Codes it does not know
 * go to the ThirdMrg manager. Payload strings come from the message's data bundle under keys such
 * as "content", "title", "url", "positive_button" and "negative_button". Subclasses supply the
 * hooks; GameActivity.onCreate sets the static logger.
 */
package proj.syjt;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import proj.debug.Logger;
import proj.entry.Constant;
import proj.unions.AbsThird;
import proj.unions.ThirdMrg;
import proj.unions.cppmanager.CPPManager;

public abstract class MyHandler extends Handler implements Constant {

	private static Logger logger = null;

	public static void setLogger(Logger l) {
		logger = l;
	}

	public abstract void completeInput(String msg);
	
	public abstract void doNotFoundLibrary();
	
	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		// -1 reports a missing native library and carries no payload.
		case -1:
			doNotFoundLibrary();
			break;

		case 2:
			// Code 2 starts input with the "content" text; code 3 finishes input with it.
			String string = msg.getData().getString("content");
			this.setupInput(string);
			break;

		case 3:
			String text = msg.getData().getString("content");
			this.completeInput(text);
			break;

		//AlertDialog:confirm().
		case 5:
			// When a manager exists, it handles the exit with the current activity and the dialog
			// fields are not read; otherwise a confirm dialog is built from the bundle.
			AbsThird third = ThirdMrg.getInstance();
			if (third != null) {
				third.onExit(CPPManager.getInstance()
						.getCurActivity());
			} else {
				String title = msg.getData().getString("title");
				String content = msg.getData().getString("content");
				String positiveButton = msg.getData().getString(
						"positive_button");
				String negativeButton = msg.getData().getString(
						"negative_button");
				this.showConfirm(title, content, positiveButton,
						negativeButton);
			}
			break;
			
		case 10: {
			String url = msg.getData().getString("url");
			this.visitWebsite(url);
			break;
		}
		
			//ImeTextEvent.
		case 11:
			String newText = msg.getData().getString("content");
			this.onTextChange(newText);		
			break;	

		default:
			AbsThird manager = ThirdMrg.getInstance();
			// Without a manager, unknown codes are dropped silently.
			if (manager == null) {
				return;
			}
			// The manager receives this handler, so it can call the abstract hooks back.
			manager.handleMessage(msg, this);
			break;
		}
	}

	public abstract void onTextChange(String newText);

	public abstract void setupInput(String string);

	public abstract void showConfirm(String title, String content,
			String positiveButton, String negativeButton);

	public abstract void showPayment(Bundle data);
    public abstract void showLogin();

	public abstract void visitWebsite(String url);

}
