package com.dalretec.jdbc.db2.drda;

/**
 * DRDA's packed decimal: two digits a byte, the last half byte the sign (0xD or 0xB negative,
 * any other positive).
 */
public class DrdaDecimal {
    private static String footprint = "$Revision:   1.0.0.0  $";

    /** The number the packed bytes hold, with scale digits after the point, as text. */
    public static String decode(byte[] packed, int scale) {
        StringBuilder digits = new StringBuilder(packed.length * 2);
        for (int i = 0; i < packed.length; i++) {
            digits.append((char) ('0' + ((packed[i] >> 4) & 0x0F)));
            if (i < packed.length - 1) {
                digits.append((char) ('0' + (packed[i] & 0x0F)));
            }
        }
        int sign = packed[packed.length - 1] & 0x0F;
        while (digits.length() <= scale) {
            digits.insert(0, '0');
        }
        if (scale > 0) {
            digits.insert(digits.length() - scale, '.');
        }
        if (sign == 0x0D || sign == 0x0B) {
            digits.insert(0, '-');
        }
        return digits.toString();
    }
}
