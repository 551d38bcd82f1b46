/*
 * Checked exception built from a message and an optional cause; most IExchange operations declare
 * it alongside ExchangeException.
 */
package ru.telronor.bclient.net;

public class AccessViolationException extends Exception {
	private static final long serialVersionUID = 1L;
	public AccessViolationException(String message) {
		super(message);
	}
	public AccessViolationException(String message, Throwable cause) {
		super(message, cause);
	}
}
