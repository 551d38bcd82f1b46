/*
 * Defines one final Jawin GUID named CLSID, built when the class first initializes.
 */
package wmi.script;

import org.jawin.GUID;

public class SWbemPrivilegeSet {
    public static final GUID CLSID = new GUID("{26ee67be-5804-11d2-8B4A-00600806D9B6}");
}
