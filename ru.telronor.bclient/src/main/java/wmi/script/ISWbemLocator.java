/*
 * Jawin wrapper for the WMI scripting locator, created from a ProgID. ConnectServer passes its
 * eight arguments unchanged to the late-bound COM method of the same name. It wraps the dispatch
 * pointer that comes back as an ISWbemServices, which is where queries start.
 */
package wmi.script;

import org.jawin.COMException;
import org.jawin.DispatchPtr;

public class ISWbemLocator extends DispatchPtr
{
    public ISWbemLocator(String progid) throws COMException
    {
        super(progid);
    }

    public ISWbemServices ConnectServer(String strServer, String strNamespace, String strUser, String strPassword,
            String strLocale, String strAuthority, int iSecurityFlags, DispatchPtr objWbemNamedValueSet) throws COMException
    {
        return new ISWbemServices((DispatchPtr) invoke("ConnectServer", strServer, strNamespace, strUser, strPassword,
                strLocale, strAuthority, iSecurityFlags, objWbemNamedValueSet));
    }
}
