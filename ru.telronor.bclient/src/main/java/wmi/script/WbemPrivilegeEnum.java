package wmi.script;

/**
 * Numbers 27 privileges consecutively from 1 to 27 with no gaps and no zero, so a code matches one
 * of them exactly when 1 <= code <= 27.
 */
public class WbemPrivilegeEnum {
    /**
     * These are ordinals, not bit flags, so OR-combining them is ambiguous:
     * CreateToken|PrimaryToken is 1|2 = 3, which equals wbemPrivilegeLockMemory.
     */
    public static final int wbemPrivilegeCreateToken =  1;
    public static final int wbemPrivilegePrimaryToken =  2;
    public static final int wbemPrivilegeLockMemory =  3;
    public static final int wbemPrivilegeIncreaseQuota =  4;
    public static final int wbemPrivilegeMachineAccount =  5;
    public static final int wbemPrivilegeTcb =  6;
    public static final int wbemPrivilegeSecurity =  7;
    public static final int wbemPrivilegeTakeOwnership =  8;
    public static final int wbemPrivilegeLoadDriver =  9;
    public static final int wbemPrivilegeSystemProfile = 10;
    public static final int wbemPrivilegeSystemtime = 11;
    public static final int wbemPrivilegeProfileSingleProcess = 12;
    public static final int wbemPrivilegeIncreaseBasePriority = 13;
    public static final int wbemPrivilegeCreatePagefile = 14;
    public static final int wbemPrivilegeCreatePermanent = 15;
    /**
     * Subtracting 1 maps a code to an array index from 0 to 26; wbemPrivilegeBackup, 16, lands at
     * index 15.
     */
    public static final int wbemPrivilegeBackup = 16;
    public static final int wbemPrivilegeRestore = 17;
    public static final int wbemPrivilegeShutdown = 18;
    public static final int wbemPrivilegeDebug = 19;
    public static final int wbemPrivilegeAudit = 20;
    public static final int wbemPrivilegeSystemEnvironment = 21;
    public static final int wbemPrivilegeChangeNotify = 22;
    public static final int wbemPrivilegeRemoteShutdown = 23;
    public static final int wbemPrivilegeUndock = 24;
    public static final int wbemPrivilegeSyncAgent = 25;
    public static final int wbemPrivilegeEnableDelegation = 26;
    /**
     * The highest code, 27, which also equals the number of constants, since numbering starts at 1
     * without gaps.
     */
    public static final int wbemPrivilegeManageVolume = 27;
}
