package com.dalretec.sqlserverutil;

/**
 * Byte array helpers.
 */
public final class ByteUtil
{
    private static String footprint = "$Revision:   1.0.0.0  $";

    /** Reverses the array in place. */
    public static void reverse(byte[] bytes)
    {
        // Stops when the indices meet: empty and one-byte arrays are unchanged, and an odd length
        // keeps its middle byte in place.
        for (int i = 0, j = bytes.length - 1; i < j; i++, j--) {
            byte t = bytes[i];
            bytes[i] = bytes[j];
            bytes[j] = t;
        }
    }
}
