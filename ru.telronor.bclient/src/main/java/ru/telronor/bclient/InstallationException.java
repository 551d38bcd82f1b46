/*
 * Checked exception thrown by installation steps, with a message and an optional underlying cause.
 */
package ru.telronor.bclient;

public class InstallationException extends Exception {

	private static final long serialVersionUID = 1L;

	public InstallationException(String arg0) {
		super(arg0);
	}

	public InstallationException(String arg0, Throwable arg1) {
		super(arg0, arg1);
	}

}
