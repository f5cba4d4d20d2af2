package proj.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.MessageFormat;
import java.util.Properties;

/**
 * UI texts from the asset i18n.properties (UTF-8). Each text is a MessageFormat pattern filled
 * with the arguments; a key that is not there comes back as itself.
 */
public class I18n {
	public static final String TEXT_FILE = "i18n.properties";

	private static Properties texts = null;

	private I18n() {
	}

	private static synchronized Properties load() {
		if (texts == null) {
			Properties p = new Properties();
			try {
				InputStream in = Resources.getAssetManager().open(TEXT_FILE);
				try {
					p.load(new InputStreamReader(in, "UTF-8"));
				} finally {
					in.close();
				}
			} catch (IOException e) {
				android.util.Log.e("I18n", Util.expandException(e));
			}
			texts = p;
		}
		return texts;
	}

	public static String translate(String key, Object... args) {
		String pattern = load().getProperty(key);
		return pattern == null ? key : MessageFormat.format(pattern, args);
	}

	/** Same as translate. */
	public static String c(String key, Object... args) {
		return translate(key, args);
	}
}
