package proj.core;

import android.app.Dialog;
import android.os.Message;

/**
 * One step of the start-up flow; StateManager holds the current one and forwards to it.
 */
public interface State {

	/** @return true when the message was consumed */
	boolean handle(Message msg);

	void onEntry();

	void onExit();

	void onPause();

	void onResume();

	/** @return the dialog for the id, or null */
	Dialog showDialog(int id);
}
