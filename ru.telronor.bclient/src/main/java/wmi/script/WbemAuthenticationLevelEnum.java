package wmi.script;

/**
 * Ordered 1 to 6 from no authentication to encrypted calls; 0 asks for the default and is not a
 * level below None.
 */
public class WbemAuthenticationLevelEnum {
    public static final int wbemAuthenticationLevelDefault = 0;
    public static final int wbemAuthenticationLevelNone = 1; //NO AUTH
    public static final int wbemAuthenticationLevelConnect = 2;
    public static final int wbemAuthenticationLevelCall = 3;
    public static final int wbemAuthenticationLevelPkt = 4; // Authenticates call data
    public static final int wbemAuthenticationLevelPktIntegrity = 5; // Signs call data
    public static final int wbemAuthenticationLevelPktPrivacy = 6; // Encrypts call data
}
