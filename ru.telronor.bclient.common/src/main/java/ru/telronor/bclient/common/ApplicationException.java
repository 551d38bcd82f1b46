/*
 * Checked exception whose message is meant to be shown to the user, with an optional underlying
 * cause.
 */
package ru.telronor.bclient.common;

/**
 * Базовое исключение приложения; сообщение показывается пользователю.
 */
public class ApplicationException extends Exception {
	private static final long serialVersionUID = 1L;

	public ApplicationException(String message) {
		super(message);
	}

	public ApplicationException(String message, Throwable sourceException) {
		super(message, sourceException);
	}
}
