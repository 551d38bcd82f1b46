/*
 * Stand-in for org.jawin.DispatchPtr of Jawin (the Java/COM bridge), which no registry serves:
 * an IDispatch reference whose methods and properties are called by name.
 */
package org.jawin;

public class DispatchPtr extends IUnknown {
	/** Creates the COM object registered under the ProgID. */
	public DispatchPtr(String progId) throws COMException {
		super(LocalWmi.create(progId));
	}

	public DispatchPtr(IUnknown other) throws COMException {
		super(other.target);
		if (!(target instanceof LocalWmi.Dispatch))
			throw new COMException("E_NOINTERFACE: IDispatch");
	}

	DispatchPtr(LocalWmi.Dispatch target) {
		super(target);
	}

	/** Reads a property. */
	public Object get(String name) throws COMException {
		return invoke(name);
	}

	/** Calls a method; objects come back as DispatchPtr or IUnknown. */
	public Object invoke(String name, Object... args) throws COMException {
		return ((LocalWmi.Dispatch) target).invoke(name, args);
	}
}
