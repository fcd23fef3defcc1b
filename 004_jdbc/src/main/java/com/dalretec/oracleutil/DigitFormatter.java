package com.dalretec.oracleutil;

/**
 * Writes decimal digits of non-negative ints into a char array, without creating Strings. Each
 * method returns the position after the last char written.
 */
public class DigitFormatter {
    private static String footprint = "$Revision:   1.0.0.0  $";

    /** The digits of value in at least two chars, as date and time fields are written. */
    public static int append(char[] chars, int pos, int value) {
        return appendPadded(chars, pos, value, 2);
    }

    /** The digits of value, padded on the left with '0' to at least width chars. */
    public static int appendPadded(char[] chars, int pos, int value, int width) {
        // The value 0 counts as one digit.
        int digits = 1;
        for (int v = value / 10; v != 0; v /= 10) {
            digits++;
        }
        // Wider values are never cut. For example, 123 with width 2 writes "123", and 7 with width
        // 2 writes "07".
        if (digits < width) {
            digits = width;
        }
        int end = pos + digits;
        // Fills from the right, so padding zeros come out of value reaching 0. chars must have
        // room for every digit.
        for (int at = end - 1; at >= pos; at--) {
            chars[at] = (char) ('0' + value % 10);
            value /= 10;
        }
        return end;
    }

    /** Same as appendPadded: the digits of value in at least width chars. */
    public static int appendDigits(char[] chars, int pos, int value, int width) {
        return appendPadded(chars, pos, value, width);
    }
}
