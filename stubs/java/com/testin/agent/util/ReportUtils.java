/* Stand-in for the Testin crash agent (not on any registry): builds reports and saves them on the
 * device, one file each in files/testin_reports, until PendingReport sends them. */
package com.testin.agent.util;

import android.content.Context;

import com.testin.agent.base.AgentLog;
import com.testin.agent.message.ReportRequest;
import com.testin.agent.model.CrashReport;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class ReportUtils {
	public static CrashReport createReport(Context context, int exceptionType, int type, String name,
			String message, String detail) {
		CrashReport report = new CrashReport();
		report.exceptionType = exceptionType;
		report.type = type;
		report.name = name;
		report.message = message;
		report.detail = detail;
		report.time = CommonUtils.reportTime;
		report.packageName = context.getPackageName();
		return report;
	}

	/** Full report with app and device info. */
	public static JSONObject toSubmitContent(CrashReport report) {
		return report.toJson();
	}

	/** Only the caught exception itself. */
	public static JSONObject toExceptionContent(CrashReport report) {
		JSONObject jo = new JSONObject();
		try {
			jo.put("name", report.name);
			jo.put("message", report.message);
			jo.put("detail", report.detail);
			jo.put("time", report.time);
		} catch (JSONException e) {
			// keys are never null
		}
		return jo;
	}

	/** The request entry for a report, as CrashHandler.submitReport builds it. */
	public static ReportRequest toRequest(CrashReport report) {
		ReportRequest request = new ReportRequest();
		boolean exception = report.getType() == 11;
		request.setType(exception ? "exception" : "submit");
		request.setContent(exception ? toExceptionContent(report) : toSubmitContent(report));
		return request;
	}

	public static File reportDir(Context context) {
		return new File(context.getFilesDir(), "testin_reports");
	}

	public static void saveReport(Context context, CrashReport report) {
		try {
			File dir = reportDir(context);
			dir.mkdirs();
			File file = File.createTempFile(System.currentTimeMillis() + "_", ".json", dir);
			Files.write(file.toPath(), toRequest(report).toJson().toString().getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			AgentLog.error("ReportUtils", "Report not saved: " + e);
		}
	}
}
