package ru.telronor.bclient.integrity;

/**
 * Основное исключение привязки к компьютеру.
 * 
 */
public class BindingException extends Exception {

	/**
	 * Серийный номер версии.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Создание исключения.
	 * 
	 * @param message
	 *            сообщение.
	 */
	public BindingException(String message) {
		super(message);
	}

	/**
	 * Создание исключения.
	 * 
	 * @param message
	 *            сообщение.
	 * @param cause
	 *            порождающее исключение.
	 */
	public BindingException(String message, Throwable cause) {
		// Keeps the underlying I/O or crypto failure that checkBinding wraps under the generic
		// message.
		super(message, cause);
	}

}
