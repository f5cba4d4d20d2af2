package proj.util;

import proj.debug.Logger;

/**
 * Holds the logger for asset handling.
 */
public class AssetsUtil {
	private static Logger logger = null;

	private AssetsUtil() {
	}

	public static void setLogger(Logger logger) {
		AssetsUtil.logger = logger;
	}
}
