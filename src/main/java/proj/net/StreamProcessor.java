package proj.net;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Consumes the body of a response.
 */
public interface StreamProcessor {

	/**
	 * @param start the position the body starts at
	 * @param total the size the connector reports for it
	 * @return true when the body was handled completely
	 */
	boolean process(InputStream in, OutputStream out, long start, long total, Callback callback);
}
