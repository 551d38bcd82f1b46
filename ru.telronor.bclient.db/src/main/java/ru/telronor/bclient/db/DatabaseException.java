/*
 * Database failure that passes its message and underlying cause to ApplicationException; the class
 * is final.
 */
package ru.telronor.bclient.db;

import ru.telronor.bclient.common.ApplicationException;

/**
 * Базовое исключение работы с БД
 *
 */
public final class DatabaseException extends ApplicationException {
	
	private static final long serialVersionUID = 1L;

	/**
	 * The cause may be null; GenericProvider passes null where there is no underlying exception.
	 */
	public DatabaseException(String message, Throwable sourceException) {
		super(message, sourceException);
	}
}
