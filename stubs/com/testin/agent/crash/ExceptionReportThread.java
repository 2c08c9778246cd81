/*
 * Stand-in for the Testin crash-report SDK (a reporting service that cannot be had here): makes
 * the report of an exception the app reported (type 11) and hands it, on this thread, to the
 * handler's handleReport; the handler reports one exception only.
 */
package com.testin.agent.crash;

import com.testin.agent.report.ReportInfo;

public class ExceptionReportThread extends Thread {
	private final CrashHandler handler;
	private final ReportInfo report;

	public ExceptionReportThread(CrashHandler handler, int errorType, String errorStack, String bcInfo) {
		this.handler = handler;
		this.report = new ReportInfo(handler.context, ReportInfo.TYPE_EXCEPTION, errorType, errorStack, bcInfo);
	}

	@Override
	public void run() {
		handler.exceptionReported = true;
		handler.handleReport(report);
	}
}
