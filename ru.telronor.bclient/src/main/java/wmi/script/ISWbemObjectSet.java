/*
 * Wraps a WMI query result as a Jawin dispatch object whose Count and _NewEnum properties are read
 * by name. The enumerator is handed back as a raw IUnknown for the caller to walk.
 */
package wmi.script;

import org.jawin.COMException;
import org.jawin.DispatchPtr;
import org.jawin.IUnknown;

public class ISWbemObjectSet extends DispatchPtr
{
    public ISWbemObjectSet(IUnknown other) throws COMException
    {
        super(other);
    }

    public int getCount() throws COMException
    {
        return ((Integer) get("Count")).intValue();
    }

    public IUnknown get_NewEnum() throws COMException
    {
        return (IUnknown) get("_NewEnum");
    }
}
