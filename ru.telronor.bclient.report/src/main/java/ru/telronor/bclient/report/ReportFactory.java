/*
 * Hands out one lazily created factory, which in turn hands out one lazily created IReport
 * implementation.
 */
package ru.telronor.bclient.report;

public class ReportFactory {
	private static ReportFactory instance = null;
	/**
	 * Static, so every caller of getImplementation shares the same ReportImpl, created on the
	 * first call.
	 */
	private static IReport report = null;
	public static ReportFactory getInstance() {
		if (instance == null) {
			instance = new ReportFactory();
		}
		return instance;
	}
	private ReportFactory() {
	}
	public IReport getImplementation() {
		if (report == null) {
			report = new ReportImpl();
		}
		return report;
	}
}
