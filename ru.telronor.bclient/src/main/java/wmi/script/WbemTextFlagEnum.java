/*
 * One flag, NoFlavors, bit 0x1; a flags value of zero leaves it unset.
 */
package wmi.script;

public class WbemTextFlagEnum {
    public static final int wbemTextFlagNoFlavors = 0x00000001;
}
