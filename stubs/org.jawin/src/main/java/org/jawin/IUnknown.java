/*
 * Stand-in for org.jawin.IUnknown of Jawin (the Java/COM bridge), which no registry serves:
 * a reference to a COM object. The objects here are those of LocalWmi.
 */
package org.jawin;

import java.lang.reflect.InvocationTargetException;

public class IUnknown {
	final Object target;

	IUnknown(Object target) {
		this.target = target;
	}

	/**
	 * The same object seen through another interface: the wrapper class's public (IUnknown)
	 * constructor, which refuses an object that lacks the interface.
	 */
	public <T extends IUnknown> T queryInterface(Class<T> type) throws COMException {
		try {
			return type.getConstructor(IUnknown.class).newInstance(this);
		}
		catch (InvocationTargetException e) {
			if (e.getCause() instanceof COMException)
				throw (COMException) e.getCause();
			throw new COMException(String.valueOf(e.getCause()));
		}
		catch (ReflectiveOperationException e) {
			throw new COMException("E_NOINTERFACE: " + type.getName());
		}
	}
}
