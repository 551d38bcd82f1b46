/*
 * Holds a single Jawin GUID constant, CLSID, built once during class initialization.
 */
package wmi.script;

import org.jawin.GUID;

public class SWbemEventSource
{
    public static final GUID CLSID = new GUID("{04b83d58-21ae-11d2-8B33-00600806D9B6}");
}
