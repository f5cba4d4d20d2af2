package proj.net;

/**
 * Outcome of a connection. doSetup runs on the caller's thread, the others on the download thread.
 */
public interface Callback {

	void doSetup();

	/** @param progress percent done */
	void doRunning(int progress);

	void doCompleted();

	void doFailed();

	void doTimeout();

	/** not enough storage */
	void doInsufficient();
}
