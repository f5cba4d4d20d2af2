/*
 * Does one crash report on its own thread: it builds a CrashReport with report type 10 and either
 * submits it or stores it, depending on the network type.
 */
package com.testin.agent.crash;

import com.testin.agent.model.CrashReport;
import com.testin.agent.util.ReportUtils;
import com.testin.agent.util.SystemInfo;

class ReportThread extends Thread {
	final CrashHandler crashHandler;
	private final int exceptionType;
	private final String message;
	private final String detail;

	ReportThread(CrashHandler crashHandler, int exceptionType, String message,
			String detail) {
		this.crashHandler = crashHandler;
		this.exceptionType = exceptionType;
		this.message = message;
		this.detail = detail;

	}

	/**
	 * Network type 0 submits the report; 1 and any other value only store it. Every path sets
	 * reportDone.
	 */
	@Override
	public void run() {
		// The fixed type 10 makes submitReport send this report as "submit".
		CrashReport report = ReportUtils.createReport(crashHandler.context, exceptionType, 10, "", message, detail);
		
		switch (SystemInfo.getNetworkType(crashHandler.context)) {
		case 0:
			crashHandler.submitReport(report);
			break;
		case 1:
		default:
			try {
				ReportUtils.saveReport(crashHandler.context, report);
			} catch (Exception e) {
				CrashHandler.reportException(e);
			} finally {
				crashHandler.reportDone = true;
			}
			break;
		}
		// The thread was built without a Runnable, so this call does nothing.
		super.run();
	}
}
