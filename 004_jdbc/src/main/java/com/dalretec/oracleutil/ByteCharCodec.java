package com.dalretec.oracleutil;

/**
 * The fixed-width character forms of CLOB data: two bytes per char, low byte first (first form)
 * or high byte first (second form), and one byte per char (third form, ISO 8859-1).
 */
public class ByteCharCodec {
    private static String footprint = "$Revision:   1.0.0.0  $";

    /** len bytes from off, two per char, low byte first, into dst from doff. */
    public static void decodeFirst(byte[] src, int off, char[] dst, int doff, int len) {
        // len counts bytes; a trailing odd byte is skipped, so 5 bytes give 2 chars.
        for (int i = 0; i + 1 < len; i += 2) {
            // Low byte first: 0x41 0x00 gives 'A'.
            dst[doff++] = (char) ((src[off + i] & 255) | (src[off + i + 1] & 255) << 8);
        }
    }

    /** len bytes from off, two per char, high byte first, into dst from doff. */
    public static void decodeSecond(byte[] src, int off, char[] dst, int doff, int len) {
        for (int i = 0; i + 1 < len; i += 2) {
            dst[doff++] = (char) ((src[off + i] & 255) << 8 | (src[off + i + 1] & 255));
        }
    }

    /** len bytes from off, one per char, into dst from doff. */
    public static void decodeThird(byte[] src, int off, char[] dst, int doff, int len) {
        // Each byte becomes the char with the same code, 0 to 255, as ISO 8859-1 maps them.
        for (int i = 0; i < len; i++) {
            dst[doff + i] = (char) (src[off + i] & 255);
        }
    }

    /** len chars from off as two bytes each, low byte first. */
    public static byte[] encodeFirst(char[] chars, int off, int len) {
        // Always 2 bytes per char: 'A' gives 0x41 0x00 here and 0x00 0x41 in encodeSecond.
        byte[] b = new byte[len * 2];
        for (int i = 0; i < len; i++) {
            b[2 * i] = (byte) chars[off + i];
            b[2 * i + 1] = (byte) (chars[off + i] >> 8);
        }
        return b;
    }

    /** len chars from off as two bytes each, high byte first. */
    public static byte[] encodeSecond(char[] chars, int off, int len) {
        byte[] b = new byte[len * 2];
        for (int i = 0; i < len; i++) {
            b[2 * i] = (byte) (chars[off + i] >> 8);
            b[2 * i + 1] = (byte) chars[off + i];
        }
        return b;
    }
}
