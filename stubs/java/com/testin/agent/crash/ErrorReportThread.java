/* Stand-in for the Testin crash agent (not on any registry): sends one caught-exception report (type 11)
 * without touching reportDone, so a later crash is still reported; saved on the device when not sent. */
package com.testin.agent.crash;

import android.content.Context;
import android.text.TextUtils;

import com.testin.agent.model.CrashReport;
import com.testin.agent.util.NetworkUtils;
import com.testin.agent.util.ReportUtils;
import com.testin.agent.util.SystemInfo;

import org.json.JSONArray;
import org.json.JSONObject;

class ErrorReportThread extends Thread {
	private final CrashHandler crashHandler;
	private final int exceptionType;
	private final String message;
	private final String detail;

	ErrorReportThread(CrashHandler crashHandler, int exceptionType, String message, String detail) {
		this.crashHandler = crashHandler;
		this.exceptionType = exceptionType;
		this.message = message;
		this.detail = detail;
	}

	@Override
	public void run() {
		Context context = crashHandler.context;
		CrashReport report = ReportUtils.createReport(context, exceptionType, 11, "", message, detail);
		boolean sent = false;
		try {
			if (SystemInfo.getNetworkType(context) == 0) {
				String body = new JSONArray().put(ReportUtils.toRequest(report).toJson()).toString();
				String result = HttpReporter.post(NetworkUtils.getUrl("/cpi/crash"), body, "submore", SystemInfo.getTimeout(context));
				sent = !TextUtils.isEmpty(result) && new JSONObject(result).getInt("en") == 0;
			}
		} catch (Exception e) {
			CrashHandler.reportException(e);
		}
		if (!sent) {
			ReportUtils.saveReport(context, report);
		}
		crashHandler.exceptionReported = true;
	}
}
