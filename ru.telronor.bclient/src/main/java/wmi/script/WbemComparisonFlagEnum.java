/*
 * Comparison options as bit flags: IncludeAll is 0 and every other value is a distinct single bit,
 * so they OR together, e.g. IgnoreQualifiers|IgnoreCase = 0x1|0x10 = 0x11.
 */
package wmi.script;

public class WbemComparisonFlagEnum {
    public static final int wbemComparisonFlagIncludeAll = 0;
    public static final int wbemComparisonFlagIgnoreQualifiers = 0x1;
    public static final int wbemComparisonFlagIgnoreObjectSource = 0x2;
    public static final int wbemComparisonFlagIgnoreDefaultValues = 0x4;
    public static final int wbemComparisonFlagIgnoreClass = 0x8;
    public static final int wbemComparisonFlagIgnoreCase = 0x10;
    public static final int wbemComparisonFlagIgnoreFlavor = 0x20;
}
