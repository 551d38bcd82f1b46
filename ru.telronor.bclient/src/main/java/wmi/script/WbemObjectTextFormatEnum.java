/*
 * Two text format codes, 1 and 2; zero matches neither constant.
 */
package wmi.script;

public class WbemObjectTextFormatEnum {
    public static final int wbemObjectTextFormatCIMDTD20 = 1;
    public static final int wbemObjectTextFormatWMIDTD20 = 2;
    
}
