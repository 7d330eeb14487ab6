package com.lanlaria.safe.utils.xsl;

/**
 * This public class provides some helper methods for using with tranformations as embedded utility functions
 * within the xsl.
 * <p>
 * <b>Safe XSL Utility</b>
 * <p>Description: System Utilities to Safe
 */
public class XSLUtils {
    /**
     * The ModAdd methods counter to alkeep track of previous calls
     */
    private int m_counter = 0;

    /**
     * Return the call counter modulo i, incrementing the counter on each call,
     * so successive calls with 3 yield 0,1,2,0,1
     *
     * @param i int the value to mod with
     * @return String the result, can be used within the xsl if needed
     */
    public String modadd(int i) {
        // One counter serves all calls on this instance whatever i is: after modadd(3) twice,
        // modadd(2) returns 0. An i of 0 throws ArithmeticException.
        return String.valueOf(m_counter++ %i);
    }

    /**
     * Decodes the B64 string passed to the returned string
     *
     * @param decStr String The string to decode
     * @return String The decoded value
     * @throws Exception if an error occurs
     */
    public String decode(String decStr) throws Exception{
        // The decoded bytes are always read as UTF-8, not the platform encoding.
        return new String(com.lanlaria.utils.Base64Coder.decode(decStr),"UTF-8");
    }

    /**
     * Given the value of a string, perform the modulo of the integer value of the string with the mod
     * passed as an int
     *
     * @param val The value to Integer.valueOf and then perform mod with
     * @param i Int the mod to perform on the value
     * @return string the result of the mod operation
     */
    public String mod(String val, int i) {
        // val must be decimal integer text, otherwise NumberFormatException. The result keeps the
        // sign of val, so mod("-7",3) gives "-1".
        return String.valueOf(new Integer(val).intValue() % i );
    }

    /**
     * Perform mod 3 where i = 0,1,2,3,4 => mod(i,3) yields 0,1,2,0,1
     * @param val int the value to mod
     * @param i Int the mod to perform on the value
     * @return String the result, can be used within the xsl if needed*/
    public String mod(int val, int i) {
        // An i of 0 throws ArithmeticException.
        return String.valueOf(val % i );
    }

    /**
     * Translate a string using a section from the system language file
     *
     * @param code int
     * @param message String
     * @param sectionName string
     * @return string
     */
    public String translate(int code, String message, String sectionName) {
        System.out.println("com.lanlaria.safe.utils.xsl.XSLUtils code "+code+" message "+message+" sectionName "+sectionName);
        // translate the message
        return com.lanlaria.safe.manager.system.SystemManager.INSTANCE.translate(code,message,sectionName);
    }

}
