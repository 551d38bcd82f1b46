package wmi.script;

public class WbemConnectOptionsEnum {
    /**
     * A single bit; test it with (flags & 0x80) != 0.
     */
    public static final int wbemConnectFlagUseMaxWait = 0x80; // If this flag is set, the connection attempt will
                                                              // fail if it exceeds the maximum time-out value.
}
