/*
 * Asks the server whether the library or resources need an update, and routes the answer through
 * handler messages. onEntry stores the current resource version in CheckFilesState.firstVer,
 * builds the CHECK_RES_URL request and passes it to HttpConnector with a stream processor and a
 * callback. The processor parses the reply into update and needUpdate, and doCompleted reads them
 * to send 8 with the element, or 101. Timeouts and failures send 72, parse errors send 73, and
 * showDialog maps 71 to the waiting dialog and 72, -2 and 73 to error dialogs.
 */
package proj.entry;

import android.app.Dialog;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;

import proj.core.GameApplication;
import proj.core.State;
import proj.debug.Logger;
import proj.net.BaseStreamProcessor;
import proj.net.Callback;
import proj.net.HttpConnector;
import proj.syjt.VerifyActivity;
import proj.ui.ConfirmDialog;
import proj.util.I18n;
import proj.util.Util;
import proj.xml.PullUpdateService;
import proj.xml.UpdateElement;

public class CheckRESVersionState implements State ,Constant {
	private VerifyActivity context;
	private Handler handler;
	private Logger logger;
	private GameApplication application;

	/**
	 * Shared state: ConnectStreamProcessor fills update and needUpdate, and
	 * ConnectCallback.doCompleted reads them.
	 */
	private UpdateElement update;
	private boolean needUpdate;

	public CheckRESVersionState(VerifyActivity context, Handler handler,
			Logger logger) {
		this.context = context;
		this.handler = handler;
		this.logger = logger;
		this.application = GameApplication.getInstance();
		update = null;
		needUpdate = false;
	}

	public boolean handle(Message msg) {
		return false;
	}

	@Override
	public void onEntry() {
		
        String libVersion = String.valueOf(LibraryHelper.getInstance().getVersion());
        // The chained assignment also publishes the version to the static field that the next
        // CheckFilesState constructor puts into its URL.
        String resVersion =CheckFilesState.firstVer= String.valueOf(ResourceVersionHelper.getInstance().getResourceVersion());
        ConnectStreamProcessor processor = new ConnectStreamProcessor();
        processor.setLogger(logger);
        ConnectCallback callback = new ConnectCallback();
        String host_url = application.getString("HOST_URL");
        String imei = Util.getIMEI(context);
        // URLEncoder.encode without a charset uses the platform default encoding.
        String model = URLEncoder.encode(Build.MODEL);
        String osVersion = String.valueOf(Build.VERSION.SDK_INT);
        String platform = "android";
        
		String unionId=application.getString("UNION_ID");
		
		Bundle bundle = context.getBundle();
		Long compress = bundle.getLong("texture_compress_mask");
		
        // The argument order must match the placeholders of the CHECK_RES_URL template; compress
        // is sent both as the raw mask and as the name Util.getCompress derives from it.
        String url = application.getString("CHECK_RES_URL", host_url, libVersion, resVersion, 
        		imei, model, osVersion, platform,String.valueOf(compress),unionId,Util.getCompress(compress));
        HttpConnector.connect(url, processor, callback);
	}

	@Override
	public void onExit() {
		logger.debug("CheckRESVersionState.onExit");
		WaitingHelper.getInstance().dimiss();
	}

	@Override
	public void onPause() {
		
	}

	@Override
	public void onResume() {
		
	}

	class ConnectStreamProcessor extends BaseStreamProcessor {

		@Override
		public boolean process(InputStream is, OutputStream os, long start,
				long total, Callback callback) {
			try {
				update = PullUpdateService.parse(is);	//解析xml
				needUpdate = update.isNeedUpdate();
				// Throws when an update is required but getFileSize() is 0; the catch below then
				// sends 73.
				check(update);
				int newlib = update.getNewestVersion(0);
				int newres = update.getNewestVersion(1);
				int curlib = update.getClientVersion(0);
				int curres = update.getClientVersion(1);
				logger.debug("res needUpdate:" + needUpdate + ",newest:" 
					+ newlib + "," + newres + ",client:" + curlib 
					+ "," + curres);
				return true;
			} catch (Exception e) {
				// Any parse or check error sends 73, which showDialog maps to the parse-failure
				// dialog.
				logger.error("exception" + e.toString());
				handler.sendEmptyMessage(73);
				return false;
			}
		}
	
		private void check(UpdateElement update) throws Exception {
			if (needUpdate && update.getFileSize() == 0) {
				throw new Exception(
						"answer need update,but no file element");
			}
		}
	}

	class ConnectCallback implements Callback {

		@Override
		public void doSetup() {
			// 71 is the id that showDialog maps to the waiting dialog.
			handler.sendEmptyMessage(71);
		}

		@Override
		public void doRunning(int percent) {
			
		}

		@Override
		public void doInsufficient() {
			
		}

		@Override
		public void doCompleted() {
			if (needUpdate) {
				// When an update is needed, the parsed UpdateElement travels as a Serializable
				// under "update_element"; otherwise 101 is sent with no data.
				Message msg = handler.obtainMessage(8);
				Bundle bundle = new Bundle();
				bundle.putSerializable("update_element", update);
				msg.setData(bundle);
				handler.sendMessage(msg);
			} else {
				handler.sendEmptyMessage(101);
			}
		}

		@Override
		public void doTimeout() {
			logger.debug("timeout");
			handler.sendEmptyMessage(72);
		}

		@Override
		public void doFailed() {
			logger.debug("failed");
			handler.sendEmptyMessage(72);
		}

	}

	@Override
	public Dialog showDialog(int id) {
		Dialog dlg = null;
		switch(id){
		case 71:
			dlg = WaitingHelper.getInstance().show();
			break;
		case -2:
		case 72:
			// Dismisses the waiting dialog before the error dialog is built.
			onExit();
			ConfirmDialog confirmDialog = new ConfirmDialog(context){
				@Override
				public boolean onClickNegative() {
					return true;
				}
				@Override
				public boolean onClickPositive() {
					// Only the positive button acts, by sending 0; the negative handler just
					// returns true.
					handler.sendEmptyMessage(0);
					return true;
				}};
			confirmDialog.setPositiveString(I18n.translate("confirm_dialog_positive"))	;
			confirmDialog.setTitle(I18n.translate("confirm_dialog_title_failed"));
			confirmDialog.setMessage(I18n.translate("confirm_dialog_content_failed_network"));
			confirmDialog.setCancelable(false);
			dlg = confirmDialog.create();
			break;
		case 73:
			onExit();
			ConfirmDialog confirmDialog1 = new ConfirmDialog(context){
				@Override
				public boolean onClickNegative() {
					return true;
				}
				@Override
				public boolean onClickPositive() {
					handler.sendEmptyMessage(0);
					return true;
				}};
			confirmDialog1.setPositiveString(I18n.translate("confirm_dialog_positive"))	;
			confirmDialog1.setTitle(I18n.translate("confirm_dialog_title_failed"));
			confirmDialog1.setMessage(I18n.translate("confirm_dialog_content_failed_parse"));
			confirmDialog1.setCancelable(false);
			dlg = confirmDialog1.create();
			break;
		default:
			logger.warn("Unknown show dialog("+ id + ")");
			break;
		}
		return dlg;
	}

}
