/*
 * Query flags 0, 1 and 2; Deep is 0, so a zero flags value equals Deep.
 */
package wmi.script;

public class WbemQueryFlagEnum {
    public static final int wbemQueryFlagDeep = 0;
    public static final int wbemQueryFlagShallow = 1;
    public static final int wbemQueryFlagPrototype = 2;
}
