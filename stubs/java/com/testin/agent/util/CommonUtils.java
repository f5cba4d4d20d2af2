/* Stand-in for the Testin crash agent (not on any registry): report time and stack traces. */
package com.testin.agent.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public class CommonUtils {
	static long reportTime; // time stamped on the next report

	/** null means now. */
	public static void setReportTime(Long time) {
		reportTime = time == null ? System.currentTimeMillis() : time;
	}

	public static String getStackTraceString(Throwable t) {
		StringWriter sw = new StringWriter();
		t.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}
}
