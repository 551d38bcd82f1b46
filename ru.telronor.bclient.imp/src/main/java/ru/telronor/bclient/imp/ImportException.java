/*
 * Error raised when documents cannot be imported. Both constructors pass the message, and
 * optionally the cause, straight to ApplicationException.
 */
package ru.telronor.bclient.imp;

import ru.telronor.bclient.common.ApplicationException;

/**
 * Ошибка импорта документов
 */
public class ImportException extends ApplicationException {
	private static final long serialVersionUID = 1L;

	public ImportException(String message) {
		super(message);
	}

	public ImportException(String message, Throwable sourceException) {
		super(message, sourceException);
	}
}
