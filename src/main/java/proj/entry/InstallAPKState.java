/*
 * Opens the system package installer for a downloaded APK when the state is entered. If the APK is
 * missing, it only logs a warning. When the activity resumes afterwards, the state posts 51, and
 * showDialog builds a non-cancelable install-failed dialog for that id whose positive button posts
 * 0.
 */
package proj.entry;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import java.io.File;

import proj.core.State;
import proj.debug.Logger;
import proj.ui.ConfirmDialog;
import proj.util.I18n;

public class InstallAPKState implements Constant, State {
	private Logger logger;
	private Activity context;
	private Handler handler;
	private String apkPath;
	public InstallAPKState(Activity context, String apkPath,Handler handler, Logger logger) {
		super();
		this.context = context;
		this.logger = logger;
		this.apkPath = apkPath;
		this.handler = handler;
	}
	private void resetStates() {
		// Clears the assets-copied flag before the installer opens, so AssetsHelper no longer
		// reports its assets as copied.
		AssetsHelper.getInstance().setAssetsCopied(false);
	}
	@Override
	public boolean handle(Message msg) {
		return false;
	}
	@Override
	public void onEntry() {
		File file = new File(apkPath);
		logger.debug("start install apk:" + file.getAbsolutePath());
		if (!file.exists()) {
			logger.warn("do not exist apk:" + file.getAbsolutePath()
					+ ",skip installation");
		} else {
			resetStates();
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			String type = "application/vnd.android.package-archive";
			intent.setDataAndType(Uri.parse("file://" + file.toString()), type);
			context.startActivity(intent);
			logger.debug("finish install apk:" + file.getAbsolutePath());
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
		// Message 51 is posted on every resume, whether or not the installer ran.
		handler.sendEmptyMessage(51);
	}
	@Override
	public Dialog showDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			// Id 51 is the only id handled here; any other id returns null.
			case 51 :
				ConfirmDialog d = new ConfirmDialog(context) {
					@Override
					public boolean onClickNegative() {
						return true;
					}
					@Override
					public boolean onClickPositive() {
						handler.sendEmptyMessage(0);
						return true;
					}
				};
				d.setPositiveString(I18n.translate("confirm_dialog_positive"));
				d.setTitle(I18n.translate("confirm_dialog_title_install_apk_title"));
				d.setMessage(I18n.translate("confirm_dialog_title_install_apk_failed"));
				d.setCancelable(false);
				dialog = d.create();			
			break;
		}
		return dialog;
	}
}
