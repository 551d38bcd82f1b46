/*
 * Wraps an existing COM interface pointer as a Jawin dispatch object and adds no members.
 */
package wmi.script;

import org.jawin.COMException;
import org.jawin.DispatchPtr;
import org.jawin.IUnknown;

public class ISWbemObject extends DispatchPtr
{
    public ISWbemObject(IUnknown other) throws COMException
    {
        super(other);
    }
}
