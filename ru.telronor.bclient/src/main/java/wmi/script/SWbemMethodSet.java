/*
 * One public static final Jawin GUID, CLSID, is this class's whole content.
 */
package wmi.script;

import org.jawin.GUID;

public class SWbemMethodSet
{
    public static final GUID CLSID = new GUID("{04b83d5a-21ae-11d2-8B33-00600806D9B6}");
}
