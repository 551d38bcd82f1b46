/*
 * Checked exception for report failures, carrying a message and, optionally, the underlying cause.
 */
package ru.telronor.bclient.report;

public class ReportException extends Exception {
	private static final long serialVersionUID = 1L;
	public ReportException(String msg) {
		super(msg);
	}
	public ReportException(String msg, Throwable e) {
		super(msg, e);
	}
}
