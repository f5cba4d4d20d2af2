package proj.net;

import java.util.ArrayList;

import proj.debug.Logger;

/**
 * Watchdog of a download: the downloader calls restart() before each read, and the subclass's
 * run() loops while runnable, acting once isTimeout() says a read has stalled. Every live checker
 * is kept so that finishAll() can stop them on exit.
 */
public abstract class DownloadChecker implements Runnable {

	// a single read may stall this long
	private static final long TIMEOUT = 60000;
	private static final ArrayList<DownloadChecker> checkers = new ArrayList<DownloadChecker>();
	private static Logger logger;

	protected volatile boolean runnable;
	private volatile long lastTime;

	public DownloadChecker() {
		runnable = true;
		lastTime = System.currentTimeMillis();
		synchronized (checkers) {
			checkers.add(this);
		}
	}

	public boolean isTimeout() {
		return System.currentTimeMillis() - lastTime > TIMEOUT;
	}

	public void restart() {
		lastTime = System.currentTimeMillis();
	}

	public void finish() {
		runnable = false;
		synchronized (checkers) {
			checkers.remove(this);
		}
	}

	public static void finishAll() {
		ArrayList<DownloadChecker> all;
		synchronized (checkers) {
			all = new ArrayList<DownloadChecker>(checkers);
		}
		if (logger != null) {
			logger.debug("finish all download checkers:" + all.size());
		}
		for (DownloadChecker checker : all) {
			checker.finish();
		}
	}

	public static void setLogger(Logger logger) {
		DownloadChecker.logger = logger;
	}
}
