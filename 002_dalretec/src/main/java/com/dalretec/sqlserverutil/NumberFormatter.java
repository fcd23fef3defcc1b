package com.dalretec.sqlserverutil;

/**
 * Writes numbers as fixed-width decimal digits into char arrays, and hands out the characters of a
 * string as an array with its offset.
 */
public final class NumberFormatter
{
    private static String footprint = "$Revision:   1.0.0.0  $";

    /** Writes value as width digits, zero-padded on the left, at pos; returns the index after them. */
    public static int writeDigits(char[] buf, int pos, int value, int width)
    {
        // Fills right to left, and high digits that do not fit are dropped: 7 at width 2 gives
        // "07", and 12345 at width 3 gives "345".
        for (int i = pos + width - 1; i >= pos; i--) {
            buf[i] = (char) ('0' + value % 10);
            value /= 10;
        }
        return pos + width;
    }

    /** The characters of value. */
    public static char[] a(String value)
    {
        return value.toCharArray();
    }

    /** Offset of the first character of value in the array a(value) returns. */
    public static int b(String value)
    {
        // Always 0, as a returns a new array of just those characters.
        return 0;
    }
}
