package com.dalretec.oracleutil;

/**
 * The chars of a String as an array and offset, for writers that take char ranges.
 */
public class StringChars {
    private static String footprint = "$Revision:   1.0.0.0  $";

    public static char[] getChars(String s) {
        return s.toCharArray();
    }

    /** Where the String's chars start in the array getChars gives. */
    public static int getOffset(String s) {
        // getChars returns a fresh array from toCharArray, so the chars always start at 0.
        return 0;
    }
}
