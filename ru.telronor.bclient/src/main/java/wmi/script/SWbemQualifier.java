/*
 * Holds one Jawin GUID constant, CLSID, readable without creating an instance.
 */
package wmi.script;

import org.jawin.GUID;

public class SWbemQualifier
{
    public static final GUID CLSID = new GUID("{04b83d5f-21ae-11d2-8B33-00600806D9B6}");

}
