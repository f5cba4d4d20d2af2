/*
 * Checks network availability on entry and reports the result through the handler: 11 when there
 * is no network, 2 otherwise. showDialog(11) builds a non-cancelable confirm dialog whose negative
 * button sends 0, and the dialog is kept so onExit can dismiss it.
 */
package proj.entry;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import proj.core.State;
import proj.debug.Logger;
import proj.ui.ConfirmDialog;
import proj.util.I18n;
import proj.util.Util;

public class CheckNetworkState implements State ,Constant{
	private Context context;
	private Handler handler;
	private Logger logger;

	private Dialog dialog;

	public CheckNetworkState(Context context, Handler handler, 
			Logger logger) {
		this.context = context;
		this.handler = handler;
		this.logger = logger;
		dialog = null;
	}
	
	public boolean handle(Message msg) {
		return false;
	}

	@Override
	public void onEntry() {
		if(!Util.isNetworkAvailable(context)){
			handler.sendEmptyMessage(11);
		} else {
			logger.debug("\ufffd\ufffd\ufffd\ufffd\ufffd\u8c78\ufffd\ufffd\ufffd\ufffd");
			handler.sendEmptyMessage(2);
		}
	}

	@Override
	public void onExit() {
		// Clearing the field after dismissal makes a second onExit do nothing.
		if(dialog != null){
			logger.debug("dialog.dismiss():"+dialog.isShowing());
			dialog.dismiss();
			dialog = null;
		}
	}

	@Override
	public void onPause() {
		
	}

	@Override
	public void onResume() {
		
	}

	@Override
	public String toString() {
		return "CheckNetworkState:" + super.toString();
	}
	
	@Override
	public Dialog showDialog(int id) {
		Dialog dlg = null;
		switch(id){
		case 11:
			ConfirmDialog confirmDialog = new ConfirmDialog(context){
				// Only the negative handler acts, by sending 0; the positive handler just returns
				// true.
				@Override
				public boolean onClickNegative() {
					handler.sendEmptyMessage(0);
					return true;
				}
				@Override
				public boolean onClickPositive() {
					return true;
				}};
			confirmDialog.setNegativeString(I18n.translate("confirm_dialog_negetive"));	
			confirmDialog.setTitle(I18n.translate("confirm_dialog_title_network"));
			confirmDialog.setMessage(I18n.translate("confirm_dialog_content_network"));
			confirmDialog.setCancelable(false);
			dialog = confirmDialog.create();
			dlg = dialog;
			break;
		default:
			// Any other id returns null.
			logger.warn("Unknown show dialog("+ id + ")");
			break;
		}
		return dlg;
	}
}
