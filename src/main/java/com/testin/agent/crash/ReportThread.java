package com.testin.agent.crash;

import com.testin.agent.model.CrashReport;
import com.testin.agent.util.ReportUtils;
import com.testin.agent.util.SystemInfo;

class ReportThread extends Thread {
	final CrashHandler crashHandler;
	private final int reportType;
	private final String message;
	private final String detail;

	ReportThread(CrashHandler crashHandler, int reportType, String message,
			String detail) {
		this.crashHandler = crashHandler;
		this.reportType = reportType;
		this.message = message;
		this.detail = detail;

	}

	/**
	 * Network type 0 submits the report; 1 and any other value only store it. Every path sets
	 * reportDone.
	 */
	@Override
	public void run() {
		CrashReport report = ReportUtils.createReport(crashHandler.context, reportType, 10, "", message, detail);
		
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
		super.run();
	}
}
