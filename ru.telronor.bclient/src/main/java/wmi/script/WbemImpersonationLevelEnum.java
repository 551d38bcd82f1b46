/*
 * Impersonation levels are the ints 1 through 4, declared in ascending order; zero matches none of
 * them.
 */
package wmi.script;

public class WbemImpersonationLevelEnum {
    public static final int wbemImpersonationLevelAnonymous = 1;
    public static final int wbemImpersonationLevelIdentify = 2;
    public static final int wbemImpersonationLevelImpersonate = 3;
    public static final int wbemImpersonationLevelDelegate = 4;
}
