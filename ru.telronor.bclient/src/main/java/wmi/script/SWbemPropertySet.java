/*
 * Contains only a shared Jawin GUID, CLSID, created from its brace-wrapped text.
 */
package wmi.script;

import org.jawin.GUID;

public class SWbemPropertySet
{
    public static final GUID CLSID = new GUID("{04b83d5c-21ae-11d2-8B33-00600806D9B6}");
}
