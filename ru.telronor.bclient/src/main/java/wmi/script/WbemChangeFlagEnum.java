package wmi.script;

public class WbemChangeFlagEnum {
    /**
     * 0, 1 and 2 pick exactly one mode; OR with the bits below, e.g. 0x2 | 0x80 = 0x82.
     */
    public static final int wbemChangeFlagCreateOrUpdate = 0x00000000; // Create or update the class/instance. 
    public static final int wbemChangeFlagUpdateOnly = 0x00000001; // Update existing class/ instance, fail if it does not exist.
    public static final int wbemChangeFlagCreateOnly = 0x00000002; // If it does not exist, create it; otherwise, fail.

    //Update semantics modifiers
    public static final int wbemChangeFlagUpdateCompatible = 0x00000000;
    /**
     * Compatible is 0, so leaving out Safe and Force selects it.
     */
    public static final int wbemChangeFlagUpdateSafeMode = 0x00000020;
    public static final int wbemChangeFlagUpdateForceMode = 0x00000040;

    public static final int wbemChangeFlagStrongValidation = 0x00000080;

    public static final int wbemChangeFlagAdvisory = 0x00010000;
}
