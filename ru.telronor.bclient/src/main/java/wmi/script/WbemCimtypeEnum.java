/*
 * Maps each CIM type name to an int code; the codes are scattered between 2 and 103 rather than
 * sequential, so match a value only against these named constants, never by range or order.
 */
package wmi.script;

public class WbemCimtypeEnum {
    public static final int wbemCimtypeSint8 = 16;
    public static final int wbemCimtypeUint8 = 17;
    /**
     * Signed and unsigned pairs share no fixed offset: 16-bit is 2 versus 18, but 64-bit is 20
     * versus 21.
     */
    public static final int wbemCimtypeSint16 = 2;
    public static final int wbemCimtypeUint16 = 18;
    public static final int wbemCimtypeSint32 = 3;
    public static final int wbemCimtypeUint32 = 19;
    public static final int wbemCimtypeSint64 = 20;
    public static final int wbemCimtypeUint64 = 21;
    public static final int wbemCimtypeReal32 = 4;
    public static final int wbemCimtypeReal64 = 5;
    public static final int wbemCimtypeBoolean = 11;
    public static final int wbemCimtypeString = 8;
    public static final int wbemCimtypeDatetime = 101;
    public static final int wbemCimtypeReference = 102;
    public static final int wbemCimtypeChar16 = 103;
    public static final int wbemCimtypeObject = 13;
}
