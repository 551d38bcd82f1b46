/*
 * Stand-in for org.jawin.GUID of Jawin (the Java/COM bridge), which no registry serves:
 * a COM class or interface id in its "{xxxxxxxx-xxxx-...}" text form.
 */
package org.jawin;

public final class GUID {
	private final String value;

	public GUID(String value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return value;
	}
}
