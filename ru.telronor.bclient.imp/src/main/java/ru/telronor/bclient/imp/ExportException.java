/*
 * Error raised when documents cannot be exported. Both constructors pass the message, and
 * optionally the cause, straight to ApplicationException.
 */
package ru.telronor.bclient.imp;

import ru.telronor.bclient.common.ApplicationException;

/**
 * Ошибка экспорта документов
 */
public class ExportException extends ApplicationException {
	private static final long serialVersionUID = 1L;

	public ExportException(String message) {
		super(message);
	}

	public ExportException(String message, Throwable sourceException) {
		super(message, sourceException);
	}
}
