/*
 * Carries the single Jawin GUID constant CLSID and defines no methods.
 */
package wmi.script;

import org.jawin.GUID;

public class SWbemServices {
    public static final GUID CLSID = new GUID("{04b83d63-21ae-11d2-8B33-00600806D9B6}");

}
