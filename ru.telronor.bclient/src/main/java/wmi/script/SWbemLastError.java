/*
 * Exposes one shared Jawin GUID, CLSID, created from its string form when loaded.
 */
package wmi.script;

import org.jawin.GUID;

public class SWbemLastError
{
    public static final GUID CLSID = new GUID("{c2feeeac-cfcd-11d1-8B05-00600806D9B6}");
}
