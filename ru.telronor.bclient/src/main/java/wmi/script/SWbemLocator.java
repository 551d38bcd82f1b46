/*
 * Stores one immutable Jawin GUID named CLSID and declares no other field.
 */
package wmi.script;

import org.jawin.GUID;

public class SWbemLocator
{
    public static final GUID CLSID = new GUID("{76a64158-cb41-11d1-8B02-00600806D9B6}");
}
