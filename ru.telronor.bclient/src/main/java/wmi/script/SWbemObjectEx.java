/*
 * Declares just one constant, CLSID, a Jawin GUID made from a literal string.
 */
package wmi.script;

import org.jawin.GUID;

public class SWbemObjectEx {
    public static final GUID CLSID = new GUID("{d6bdafb2-9435-491f-BB87-6AA0F0BC31A2}");
}
