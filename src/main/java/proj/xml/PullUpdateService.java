package proj.xml;

import android.util.Xml;

import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;

import proj.debug.Logger;

/**
 * Pull parser for the update server's answer to the APK and resource checks:
 * <pre>
 * &lt;update need="true"&gt;
 *   &lt;version newest="3" client="2"/&gt;  index 0: APK (APK check) or library (resource check)
 *   &lt;version newest="5" client="4"/&gt;  index 1: resources (resource check only)
 *   &lt;file type="3" version="5" url="http://..."/&gt;  type 1 APK, 2 library, 3 resource
 * &lt;/update&gt;
 * </pre>
 * Returns null when there is no update element; a malformed answer throws.
 */
public class PullUpdateService {
	private static Logger logger = null;

	public static void setLogger(Logger logger) {
		PullUpdateService.logger = logger;
	}

	private static int intOf(XmlPullParser parser, String name) {
		return Integer.parseInt(parser.getAttributeValue(null, name).trim());
	}

	public static UpdateElement parse(InputStream is) throws Exception {
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(is, "UTF-8");
		UpdateElement update = null;
		int type = parser.getEventType();
		while (type != XmlPullParser.END_DOCUMENT) {
			if (type == XmlPullParser.START_TAG) {
				String name = parser.getName();
				if ("update".equals(name)) {
					update = new UpdateElement(Boolean.parseBoolean(parser.getAttributeValue(null, "need")));
				} else if (update != null && "version".equals(name)) {
					update.addVersion(intOf(parser, "newest"), intOf(parser, "client"));
				} else if (update != null && "file".equals(name)) {
					update.addFile(new FileElement(parser.getAttributeValue(null, "url"),
							intOf(parser, "type"), intOf(parser, "version")));
				}
			}
			type = parser.next();
		}
		if (logger != null) {
			logger.debug("parsed update:" + update);
		}
		return update;
	}
}
