package proj.util;

import android.os.Handler;
import android.os.SystemClock;

import java.util.ArrayList;

import proj.debug.Logger;

/**
 * Watchdog of one running unzip (ZipUtil starts one per archive). When the unzip makes no progress
 * for TIMEOUT ms (uptime: a change of the wall clock is no stall) it tells the handler 97 (unzip
 * failed) once and stops.
 */
public class UnzipChecker implements Runnable {
	private static final long TIMEOUT = 60000;
	private static final long INTERVAL = 1000;

	private static final ArrayList<UnzipChecker> checkers = new ArrayList<UnzipChecker>();
	private static Handler handler = null;
	private static Logger logger = null;

	private volatile boolean runnable;
	private volatile long lastActive;

	private UnzipChecker() {
		runnable = true;
		lastActive = SystemClock.uptimeMillis();
	}

	public static void setHandler(Handler handler) {
		UnzipChecker.handler = handler;
	}

	public static void setLogger(Logger logger) {
		UnzipChecker.logger = logger;
	}

	/** Stops every live checker. */
	public static void finishAll() {
		ArrayList<UnzipChecker> all;
		synchronized (checkers) {
			all = new ArrayList<UnzipChecker>(checkers);
		}
		for (UnzipChecker c : all) {
			c.finish();
		}
	}

	static UnzipChecker start() {
		UnzipChecker c = new UnzipChecker();
		synchronized (checkers) {
			checkers.add(c);
		}
		Thread t = new Thread(c, "UnzipChecker");
		t.setDaemon(true);
		t.start();
		return c;
	}

	/** Marks progress. */
	void restart() {
		lastActive = SystemClock.uptimeMillis();
	}

	void finish() {
		runnable = false;
		synchronized (checkers) {
			checkers.remove(this);
		}
	}

	@Override
	public void run() {
		while (runnable) {
			try {
				Thread.sleep(INTERVAL);
			} catch (InterruptedException e) {
				break;
			}
			if (runnable && SystemClock.uptimeMillis() - lastActive > TIMEOUT) {
				finish();
				logger.warn("unzip stalled for " + TIMEOUT + "ms");
				if (handler != null) {
					handler.sendEmptyMessage(97);
				}
			}
		}
	}
}
