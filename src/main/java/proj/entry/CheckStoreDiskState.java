/*
 * Checks on entry whether the SD card is available and signals the handler with 21 if it is not,
 * or logs a debug message and sends 100 if it is. showDialog(21) builds a non-cancelable confirm
 * dialog whose positive button sends 0; any other id gives null.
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

public class CheckStoreDiskState implements State ,Constant{
	private Context context;
	private Handler handler;
	private Logger logger;

	/**
	 * Holds the last dialog built by showDialog; onExit in this class does not dismiss it.
	 */
	private Dialog dialog;

	public CheckStoreDiskState(Context context, Handler handler, 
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
		if(!Util.isSDCardAvailable()){
			handler.sendEmptyMessage(21);
		} else {
			logger.debug("SD\u5361\u6b63\u5e38");
			handler.sendEmptyMessage(100);
		}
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
		Dialog dlg = null;
		switch(id){
		case 21:
			ConfirmDialog confirmDialog = new ConfirmDialog(context){
				// The negative handler only closes the dialog; the positive handler sends 0.
				@Override
				public boolean onClickNegative() {
					return true;
				}
				@Override
				public boolean onClickPositive() {
					handler.sendEmptyMessage(0);
					return true;
				}};
			confirmDialog.setPositiveString(I18n.translate("confirm_dialog_positive"))	;
			confirmDialog.setTitle(I18n.translate("confirm_dialog_title_sd"));
			confirmDialog.setMessage(I18n.translate("confirm_dialog_content_sd"));
			confirmDialog.setCancelable(false);
			dialog = confirmDialog.create();
			dlg = dialog;
			break;
		default:
			logger.warn("Unknown show dialog("+ id + ")");
			break;
		}
		return dlg;
	}
}
