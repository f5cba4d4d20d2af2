package proj.net;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

import proj.debug.Logger;
import proj.util.Util;

/**
 * Sends a GET on its own thread and hands the body to processor. doCompleted follows a processor
 * that returns true; a processor returning false has reported its own failure. Connection faults
 * go to doTimeout (timeouts) or doFailed.
 */
public class HttpConnector implements Runnable {

	private static Logger logger = null;

	private String url;
	private StreamProcessor processor;
	private Callback callback;

	public HttpConnector(String url, StreamProcessor processor, Callback callback) {
		this.url = url;
		this.processor = processor;
		this.callback = callback;
	}

	// doSetup runs on the caller's thread, the rest on the connector's thread
	public static void connect(String url, StreamProcessor processor, Callback callback) {
		if (callback != null)
			callback.doSetup();

		logger.debug("http connect:" + url);
		new Thread(new HttpConnector(url, processor, callback)).start();
	}

	public static void setLogger(Logger logger) {
		HttpConnector.logger = logger;
	}

	@Override
	public void run() {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(30000);
			conn.setRequestMethod("GET");
			conn.setRequestProperty("Charset", "UTF-8");
			int code = conn.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				logger.warn("http connect:" + url + " answered " + code);
				if (callback != null)
					callback.doFailed();
				return;
			}
			InputStream is = conn.getInputStream();
			boolean ret = processor.process(is, null, 0, conn.getContentLength(), callback);
			is.close();
			logger.debug("HttpConnector result:" + ret);
			if (ret && callback != null)
				callback.doCompleted();
		} catch (SocketTimeoutException e) {
			logger.error(Util.expandException(e));
			if (callback != null)
				callback.doTimeout();
		} catch (IOException e) {
			logger.error(Util.expandException(e));
			if (callback != null)
				callback.doFailed();
		} finally {
			if (conn != null)
				conn.disconnect();
		}
	}
}
