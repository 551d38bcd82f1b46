package ru.telronor.bclient.integrity;

/**
 * Self-check exception.
 */
public class SelfCheckException extends Exception {
	/**
	 * Fixed serial version keeps serialized instances compatible when this class changes.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Constructor.
	 * @param message - message
	 */
	public SelfCheckException(String message) {
		super(message);
	}

	/**
	 * Constructor.
	 * @param message - message
	 * @param cause	 - cause
	 */
	public SelfCheckException(String message, Throwable cause) {
		super(message, cause);
	}
}
