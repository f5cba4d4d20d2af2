/*
 * Deletes the update directory on entry and then sends 201. Each child name from Util.fileList is
 * deleted first, with success or failure logged per entry, and the directory itself is deleted
 * last.
 */
package proj.entry;

import android.app.Dialog;
import android.os.Handler;
import android.os.Message;

import java.io.File;

import proj.core.GameApplication;
import proj.core.State;
import proj.debug.Logger;
import proj.syjt.VerifyActivity;
import proj.util.Util;

public class ClearSiteState implements State ,Constant{
	
	private Handler handler;
	private Logger logger;
	private GameApplication application = GameApplication.getInstance();

	public ClearSiteState(VerifyActivity context, Handler handler,
			Logger logger) {
		this.handler = handler;
		this.logger = logger;
	}

	@Override
	public boolean handle(Message msg) {
		return false;
	}

	@Override
	public void onEntry() {
		String path = application.getUpdatePath();
		String[] files = Util.fileList(path);
		// A null listing skips the per-entry loop, but removal of the directory itself is still
		// attempted.
		if(files != null)
			for(String file: files){
				boolean ret = Util.deleteDir(new File(path + File.separator + file));
				if(ret)
					logger.debug("delete dir:" + file + " successfully!");
				else
					logger.warn("failed to delete dir:" + file + "!");
			}
		Util.deleteDir(new File(path));
		// The result of deleting the directory is not checked; this message is logged either way.
		logger.debug("delete dir:updates successfully!");
		
		// 201 is sent whether or not any deletion succeeded.
		handler.sendEmptyMessage(201);
	}

	@Override
	public void onExit() {
		logger.debug("ClearSiteState.onExit");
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
