/*
 * Holds the sentinel -1, below every non-negative timeout value.
 */
package wmi.script;

public class WbemTimeout {
    public static final int wbemTimeoutInfinite = -1; // block infinitely.
}
