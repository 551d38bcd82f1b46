package wmi.script;

public class WbemFlagEnum {
    /**
     * The zero-valued names in this class mark the default; OR-ing them changes nothing, e.g. 0x10
     * | 0 stays 0x10.
     */
    public static final int wbemFlagReturnImmediately = 0x10; // Return immediately from the method call.
    public static final int wbemFlagReturnWhenComplete = 0; // Return from the method call only after all the results have been returned.
    public static final int wbemFlagBidirectional = 0;
    public static final int wbemFlagForwardOnly = 0x20; // Request a forward-only enumerator.
    public static final int wbemFlagNoErrorObject = 0x40;
    public static final int wbemFlagReturnErrorObject = 0;
    public static final int wbemFlagSendStatus = 0x80;
    public static final int wbemFlagDontSendStatus = 0;
    public static final int wbemFlagEnsureLocatable = 0x100;
    public static final int wbemFlagDirectRead = 0x200;
    public static final int wbemFlagSendOnlySelected = 0;
    public static final int wbemFlagUseAmendedQualifiers = 0x00020000; // Return localized versions of amended qualifier sets.

    public static final int wbemFlagGetDefault = 0;

    /**
     * Same bit as wbemFlagUseCurrentTime; which meaning applies depends on the method receiving
     * the flags.
     */
    public static final int wbemFlagSpawnInstance = 0x1;
    public static final int wbemFlagUseCurrentTime = 0x1;
}
