/*
 * Holds one shared, final Jawin GUID, CLSID, as its only declared field.
 */
package wmi.script;

import org.jawin.GUID;

public class SWbemSink
{
    public static final GUID CLSID = new GUID("{75718c9a-f029-11d1-A1AC-00C04FB6C223}");
}
