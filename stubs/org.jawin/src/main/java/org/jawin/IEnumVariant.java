/*
 * Stand-in for org.jawin.IEnumVariant of Jawin (the Java/COM bridge), which no registry serves:
 * the IEnumVARIANT enumerator of a COM collection.
 */
package org.jawin;

import java.util.Iterator;

public class IEnumVariant extends IUnknown {
	public IEnumVariant(IUnknown other) throws COMException {
		super(other.target);
		if (!(target instanceof Iterator))
			throw new COMException("E_NOINTERFACE: IEnumVARIANT");
	}

	/** Puts up to count next items into out and returns how many it put. */
	public int Next(int count, Object[] out) {
		Iterator<?> items = (Iterator<?>) target;
		int n = 0;
		while (n < count && n < out.length && items.hasNext())
			out[n++] = items.next();
		return n;
	}
}
