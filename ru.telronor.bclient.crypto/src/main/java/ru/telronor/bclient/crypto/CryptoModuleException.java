/*
 * Checked exception the crypto module uses to wrap lower-level failures such as KeyStoreException,
 * with an optional message and cause.
 */
package ru.telronor.bclient.crypto;

public class CryptoModuleException extends Exception {

	private static final long serialVersionUID = 1L;

	public CryptoModuleException(String arg0) {
		super(arg0);
	}

	public CryptoModuleException(String arg0, Throwable arg1) {
		super(arg0, arg1);
	}

	public CryptoModuleException(Throwable arg0) {
		super(arg0);
	}
}
