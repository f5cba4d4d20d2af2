/*
 * Shows or clears a waiting notice by setting ResUpdateView's static notice text, to a translated
 * connecting message with state 0 or to an empty string; show builds no dialog and returns null.
 */
package proj.entry;

import android.app.Activity;
import android.app.Dialog;

import proj.syjt.ResUpdateView;
import proj.util.I18n;

public class WaitingHelper {
	private static WaitingHelper instance = null;
	private static Activity context = null;
	
	private WaitingHelper() {}
	

	public static WaitingHelper getInstance() {
		if(instance == null)
			instance = new WaitingHelper();
		return instance;
	}
	
	public static void setContext(Activity ctx) {
		context = ctx;
	}
	
	public void dimiss() {
		ResUpdateView.noticString = "";
	}
	
	public Dialog show() {
		ResUpdateView.noticString = I18n.translate("confirm_dialog_content_connecting");
		ResUpdateView.setState(0);
		return null;
	}
	
}
