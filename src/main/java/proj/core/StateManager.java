/*
 * Holds one current State in a lazily created singleton and forwards lifecycle calls, messages and
 * dialog requests to it. With no state set, handle returns false and showDialog returns null.
 * setLogger must be called before the first getInstance, because the constructor logs through that
 * logger.
 */
package proj.core;

import android.app.Dialog;
import android.os.Message;

import proj.debug.Logger;

public class StateManager {
	private static Logger logger;

	private static StateManager instance = null;

	public static StateManager getInstance() {
		if (instance == null) {
			instance = new StateManager();
		}
		return instance;
	}

	public static void setLogger(final Logger logger) {
		StateManager.logger = logger;
	}

	private State currState = null;

	private StateManager() {
		logger.debug("construct StateManager");
	}

	public void entry(final State state) {
		logger.debug("state:" + currState + "->" + state);

		// The old state's onExit runs before the new state's onEntry, and entry(null) ends up like
		// exit.
		if (currState != null) {
			currState.onExit();
		}

		currState = state;

		if (currState != null) {
			currState.onEntry();
		}
	}

	public void exit() {
		logger.debug("exit:" + currState);

		if (currState != null) {
			currState.onExit();
			currState = null;
		}
	}

	public boolean handle(final Message msg) {
		boolean b = false;

		if (currState != null) {
			b = currState.handle(msg);
		}

		return b;
	}

	public void pause() {
		if (currState != null) {
			currState.onPause();
		}
	}

	public void resume() {
		if (currState != null) {
			currState.onResume();
		}
	}

	public Dialog showDialog(final int id) {
		Dialog d = null;

		if (currState != null) {
			d = currState.showDialog(id);
		}

		return d;
	}
}
