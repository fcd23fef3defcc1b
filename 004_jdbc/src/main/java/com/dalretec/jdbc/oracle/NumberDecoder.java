package com.dalretec.jdbc.oracle;

/**
 * Decodes BINARY_FLOAT and BINARY_DOUBLE wire bytes. Oracle stores the IEEE bits big-endian so
 * that the bytes sort like the numbers: a positive value has its sign bit flipped to 1, a
 * negative value has all its bits inverted.
 */
public class NumberDecoder {
    private static String footprint = "$Revision:   1.0.0.0  $";

    public static float decodeFloat(byte[] b) {
        int bits = (b[0] & 255) << 24 | (b[1] & 255) << 16 | (b[2] & 255) << 8 | b[3] & 255;
        // Stored 0xBF800000 has the high bit set and becomes 0x3F800000, 1.0f; stored 0x407FFFFF
        // is inverted to 0xBF800000, -1.0f.
        bits = (bits & 0x80000000) != 0 ? bits & 0x7FFFFFFF : ~bits;
        return Float.intBitsToFloat(bits);
    }

    public static double decodeDouble(byte[] b) {
        long bits = 0;
        for (int i = 0; i < 8; i++) {
            // b[0] ends in the top byte; b needs at least 8 bytes.
            bits = bits << 8 | b[i] & 255;
        }
        bits = (bits & 0x8000000000000000L) != 0 ? bits & 0x7FFFFFFFFFFFFFFFL : ~bits;
        return Double.longBitsToDouble(bits);
    }
}
