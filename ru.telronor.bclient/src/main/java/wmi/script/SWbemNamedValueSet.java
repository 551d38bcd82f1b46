/*
 * Provides the CLSID constant as a Jawin GUID built from a fixed braced string.
 */
package wmi.script;

import org.jawin.GUID;

public class SWbemNamedValueSet
{
    public static final GUID CLSID = new GUID("{9aed384e-ce8b-11d1-8B05-00600806D9B6}");
}
