/*
 * Holds a single CLSID Jawin GUID, with no methods or instance state.
 */
package wmi.script;

import org.jawin.GUID;

public class SWbemObject
{
    public static final GUID CLSID = new GUID("{04b83d62-21ae-11d2-8B33-00600806D9B6}");
}
