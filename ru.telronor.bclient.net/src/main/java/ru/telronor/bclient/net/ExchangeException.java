/*
 * Checked exception wrapping a failed exchange together with its message and cause.
 */
package ru.telronor.bclient.net;

public class ExchangeException extends Exception {
	public ExchangeException(String error, Throwable exception) {
		super(error, exception);
	}
}
