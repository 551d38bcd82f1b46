/*
 * Exposes CLSID, one Jawin GUID constant, with no behavior beyond that field.
 */
package wmi.script;

import org.jawin.GUID;

public class SWbemProperty
{
    public static final GUID CLSID = new GUID("{04b83d5d-21ae-11d2-8B33-00600806D9B6}");
}
