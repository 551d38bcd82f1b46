/*
 * Offers one CLSID value, a Jawin GUID fixed for the program's lifetime.
 */
package wmi.script;

import org.jawin.GUID;

public class SWbemObjectSet
{
    public static final GUID CLSID = new GUID("{04b83d61-21ae-11d2-8B33-00600806D9B6}");
}
