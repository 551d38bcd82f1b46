/*
 * Declares one static Jawin GUID, CLSID, built from a fixed string literal.
 */
package wmi.script;

import org.jawin.GUID;

public class SWbemRefreshableItem
{
    public static final GUID CLSID = new GUID("{8c6854bc-de4b-11d3-B390-00105A1F473A}");
}
