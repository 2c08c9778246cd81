/*
 * Stand-in for the Testin crash-report SDK (a reporting service that cannot be had here): makes
 * the crash report (type 10) and hands it, on this thread, to the handler's handleReport, then
 * marks the crash reported so the waiting reportCrash returns.
 */
package com.testin.agent.crash;

import com.testin.agent.report.ReportInfo;

public class CrashReportThread extends Thread {
	private final CrashHandler handler;
	private final ReportInfo report;

	public CrashReportThread(CrashHandler handler, int errorType, String errorStack, String bcInfo) {
		this.handler = handler;
		this.report = new ReportInfo(handler.context, ReportInfo.TYPE_CRASH, errorType, errorStack, bcInfo);
	}

	@Override
	public void run() {
		try {
			handler.handleReport(report);
		} finally {
			handler.crashReported = true;
		}
	}
}
