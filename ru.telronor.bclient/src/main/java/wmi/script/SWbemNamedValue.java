/*
 * Carries a lone Jawin GUID constant, CLSID, shared by every caller that reads it.
 */
package wmi.script;

import org.jawin.GUID;

public class SWbemNamedValue
{
    public static final GUID CLSID = new GUID("{04b83d60-21ae-11d2-8B33-00600806D9B6}");
}
