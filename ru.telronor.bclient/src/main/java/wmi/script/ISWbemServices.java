/*
 * Middle link of the WMI chain: ISWbemLocator.ConnectServer produces this object, and ExecQuery
 * forwards query text, language, flags and an optional named-value set to COM. It wraps the result
 * as an ISWbemObjectSet.
 */
package wmi.script;

import org.jawin.COMException;
import org.jawin.DispatchPtr;
import org.jawin.IUnknown;

public class ISWbemServices extends DispatchPtr
{
    public ISWbemServices(IUnknown other) throws COMException
    {
        super(other);
    }

    public ISWbemObjectSet ExecQuery(String strQuery, String strQueryLanguage, int iFlags, DispatchPtr objWbemNamedValueSet) throws COMException
    {
        return new ISWbemObjectSet((DispatchPtr) invoke("ExecQuery", strQuery, strQueryLanguage, iFlags, objWbemNamedValueSet));
    }
}
