package proj.util;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import proj.core.GameApplication;
import proj.debug.Logger;
import proj.exception.UnzipNoEntryException;

/**
 * Unpacks zip streams. Progress goes to the handler as progressWhat with "progress" (scaled into
 * the range set by setRange), and each entry as elementWhat with "element".
 */
public class ZipUtil {
	private static Logger logger = null;
	private static GameApplication application = null;
	private static Handler handler = null;
	private static int progressWhat = 0;
	private static int elementWhat = 0;
	private static int rangeFrom = 0;
	private static int rangeTo = 100;

	private ZipUtil() {
	}

	public static void setLogger(Logger logger) {
		ZipUtil.logger = logger;
	}

	public static void setApplication(GameApplication application) {
		ZipUtil.application = application;
	}

	public static void setHandler(Handler handler) {
		ZipUtil.handler = handler;
	}

	public static void setUpdateMsg(int progressWhat, int elementWhat) {
		ZipUtil.progressWhat = progressWhat;
		ZipUtil.elementWhat = elementWhat;
	}

	public static void setRange(int from, int to) {
		rangeFrom = from;
		rangeTo = to;
	}

	/**
	 * Unpacks the archive in is into destDir and closes is. Each file written is added to collected
	 * when that is not null.
	 */
	public static void unZipFolder(InputStream is, String destDir, ArrayList<File> collected)
			throws IOException, InterruptedException, UnzipNoEntryException {
		// The stream size is known for files and assets; progress counts the packed bytes read.
		final long total = is.available();
		final long[] read = { 0 };
		ZipInputStream zis = new ZipInputStream(new FilterInputStream(is) {
			@Override
			public int read() throws IOException {
				int b = super.read();
				if (b != -1)
					read[0]++;
				return b;
			}

			@Override
			public int read(byte[] b, int off, int len) throws IOException {
				int n = super.read(b, off, len);
				if (n > 0)
					read[0] += n;
				return n;
			}
		});
		UnzipChecker checker = UnzipChecker.start();
		byte[] buf = new byte[8192];
		int entries = 0;
		int last = -1;
		try {
			ZipEntry entry;
			while ((entry = zis.getNextEntry()) != null) {
				checkInterrupted();
				checker.restart();
				entries++;
				String name = entry.getName();
				sendElement(name);
				File f = new File(destDir, name);
				if (entry.isDirectory()) {
					f.mkdirs();
					continue;
				}
				f.getParentFile().mkdirs();
				FileOutputStream out = new FileOutputStream(f);
				try {
					int n;
					while ((n = zis.read(buf)) != -1) {
						out.write(buf, 0, n);
						checker.restart();
						checkInterrupted();
						last = sendProgress(read[0], total, last);
					}
				} finally {
					out.close();
				}
				if (collected != null) {
					collected.add(f);
				}
			}
		} finally {
			checker.finish();
			zis.close();
		}
		if (entries == 0) {
			throw new UnzipNoEntryException("no entry in zip for " + destDir);
		}
		// the end shows the top of the range, also when the size was unknown
		sendProgress(1, 1, last);
		logger.debug("unzip " + entries + " entries to " + destDir);
	}

	private static void checkInterrupted() throws InterruptedException {
		if (Thread.interrupted()) {
			throw new InterruptedException("unzip interrupted");
		}
	}

	private static void sendElement(String name) {
		Message msg = handler.obtainMessage(elementWhat);
		Bundle data = new Bundle();
		data.putString("element", name);
		msg.setData(data);
		handler.sendMessage(msg);
	}

	/** Sends the scaled progress when it changed; returns the value now shown. */
	private static int sendProgress(long done, long total, int last) {
		int progress = total > 0 ? rangeFrom + (int) ((rangeTo - rangeFrom) * Math.min(done, total) / total) : rangeFrom;
		if (progress != last) {
			Message msg = handler.obtainMessage(progressWhat);
			Bundle data = new Bundle();
			data.putInt("progress", progress);
			msg.setData(data);
			handler.sendMessage(msg);
		}
		return progress;
	}
}
