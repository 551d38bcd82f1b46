/*
 * Stand-in for org.jawin.COMException of Jawin (the Java/COM bridge), which no registry serves:
 * a failed COM call.
 */
package org.jawin;

public class COMException extends Exception {
	private static final long serialVersionUID = 1L;

	public COMException(String message) {
		super(message);
	}
}
