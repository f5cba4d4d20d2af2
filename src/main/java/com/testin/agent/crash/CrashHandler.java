/*
 * Sends crash and error reports to the /cpi/crash endpoint. uncaughtException turns the
 * throwable's stack trace into a message and calls reportCrash. reportCrash starts a ReportThread,
 * then spins until the shared reportDone flag is set before the throwable goes on to the earlier
 * default handler. ReportThread either calls submitReport or stores the report locally.
 * submitReport posts the new report together with any stored pending one, and keeps the new report
 * locally whenever the post fails. reportException posts errors raised by the reporting code
 * itself and only logs its own failures.
 */
package com.testin.agent.crash;

import android.content.Context;
import android.os.Process;
import android.text.TextUtils;

import com.testin.agent.base.AgentLog;
import com.testin.agent.message.ReportRequest;
import com.testin.agent.model.CrashReport;
import com.testin.agent.model.PendingReport;
import com.testin.agent.util.CommonUtils;
import com.testin.agent.util.NetworkUtils;
import com.testin.agent.util.ReportUtils;
import com.testin.agent.util.SystemInfo;

import org.json.JSONArray;
import org.json.JSONObject;

public class CrashHandler implements Thread.UncaughtExceptionHandler {
	/**
	 * Created by the first getInstance call; later calls ignore their context argument.
	 */
	private static CrashHandler instance;
	/**
	 * Volatile because ReportThread sets it while reportCrash polls it from another thread. Once
	 * true, uncaughtException ends the process instead of reporting again.
	 */
	volatile boolean reportDone = false;
	/**
	 * Nothing shown sets this, so while it stays false each reportError call starts a new
	 * ErrorReportThread.
	 */
	boolean exceptionReported = false;
	
	Context context;

	/**
	 * Captured in the constructor, so it is whatever default handler was installed before the
	 * first getInstance call.
	 */
	private Thread.UncaughtExceptionHandler defaultHandler; // default
															// uncaught
															// exception
															// handler

	private CrashHandler(Context context) {
		this.context = context;
		saveDefaultHandler();
	}

	public static CrashHandler getInstance(Context context) {
		if (instance == null) {
			instance = new CrashHandler(context);
		}
		return instance;
	}

	private void saveDefaultHandler() {
		defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
	}

	/**
	 * The new report and any stored pending request are sent together as one JSON array. A reply
	 * whose "en" is 0 marks the pending one as sent. An empty reply, a non-zero "en" or an
	 * exception stores the new report locally. Every path ends with reportDone set, which releases
	 * the wait loop in reportCrash.
	 */
	void submitReport(CrashReport report) {
		ReportRequest exceptionRequest = new ReportRequest();
		PendingReport pendingReport = new PendingReport(context);
		ReportRequest pendingRequest = pendingReport.loadPending();

		if (NetworkUtils.isNetworkAvailable(context)) {
			// Report type 10 goes out as "submit" and 11 as "exception". Any other type leaves
			// exceptionRequest with no type or content.
			switch (report.getType()) {
			case 10:
				exceptionRequest.setType("submit");
				exceptionRequest.setContent(ReportUtils.toSubmitContent(report));
				break;
			case 11:
				exceptionRequest.setType("exception");
				exceptionRequest.setContent(ReportUtils.toExceptionContent(report));
				break;
			}
			 
			JSONArray reportArray = new JSONArray();
			reportArray.put(exceptionRequest.toJson());
			if (null != pendingRequest) {
				reportArray.put(pendingRequest.toJson());
			}
			
			try {
				CommonUtils.setReportTime(null);
				int timeout = SystemInfo.getTimeout(context);
				String result = HttpReporter.post(NetworkUtils.getUrl("/cpi/crash"), reportArray.toString(), "submore", timeout);

				if (TextUtils.isEmpty(result)) {
					ReportUtils.saveReport(context, report);
				} else {
					JSONObject jsonObject = new JSONObject(result);
					switch (jsonObject.getInt("en")) {
					case 0:
						if (null != pendingRequest) {
							pendingReport.onSubmitSuccess(-1);
						}
						break;

					default:
						ReportUtils.saveReport(context, report);
						if (null != pendingRequest) {
							pendingReport.onSubmitFailed(-1);
						}
						break;
					}
				}
			} catch (Exception e) {
				ReportUtils.saveReport(context, report);
				reportException(e);
			} finally {
				reportDone = true;
			}
		} else {
			ReportUtils.saveReport(context, report);
			AgentLog.debug("TesetinCrashHandler", "Current network is disconnected or disabled");
			reportDone = true;
		}
	}

	/**
	 * Uses a fixed 30000 timeout and the "sdkcatch" tag instead of the configured timeout. Any
	 * failure is only logged, so this never throws.
	 */
	public static void reportException(Exception e) {
		try {
			JSONObject jo = new JSONObject();
			jo.put("et", CommonUtils.getStackTraceString(e));
			String report = jo.toString();
			HttpReporter.post(NetworkUtils.getUrl("/cpi/crash"), report, "sdkcatch", 30000);
		} catch (Exception e1) {
			AgentLog.error("TesetinCrashHandler", "Exception: " + e1.toString());
		}
	}

	public void reportCrash(int exceptionType, String message, String details) {
		if (null == context) {
			reportException(new Exception("mContext is null"));
		} else {
			CommonUtils.setReportTime(null);
			new ReportThread(this, exceptionType, message, details).start();
			// wait until the report thread has finished
			while (!reportDone) {
				try {
					Thread.sleep(1L);
				} catch (Exception e) {
					reportException(e);
				}
			}
		}
	}

	public void reportError(int exceptionType, final String message, final String details) {
		if (null != context) {
			if (exceptionReported) {
				AgentLog.error("TesetinCrashHandler", "Exception info is reported");
			} else {
				CommonUtils.setReportTime(null);
				new ErrorReportThread(this, exceptionType, message, details).start();
			}
		}
	}

	@Override
	public void uncaughtException(Thread thread, Throwable throwable) {
		
		// A second uncaught exception after a finished report kills the process directly and skips
		// defaultHandler.
		if (reportDone) {
			AgentLog.error("TesetinCrashHandler", "Crash info is reported");
			Process.killProcess(Process.myPid());
		} else {
			String message = CommonUtils.getStackTraceString(throwable);
			// Crashes are reported with exception type 0 and empty details.
			reportCrash(0, message, "");
			defaultHandler.uncaughtException(thread, throwable);
		}
	}
}
