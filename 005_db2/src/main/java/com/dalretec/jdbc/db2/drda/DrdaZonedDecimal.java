package com.dalretec.jdbc.db2.drda;

import java.math.BigDecimal;

/**
 * DRDA's zoned decimal (NUMERIC): one digit a byte in its low half byte, the last byte's high
 * half byte the sign (0xD or 0xB negative, any other positive).
 */
public class DrdaZonedDecimal {
    private static String footprint = "$Revision:   1.0.0.0  $";

    /** The number in length zoned bytes from offset on, with scale digits after the point, as text. */
    public String toStr(byte[] bytes, int offset, int length, int scale) {
        StringBuilder digits = new StringBuilder(length + 2);
        for (int i = 0; i < length; i++) {
            // Only the low half byte of each byte is a digit; the high half bytes are ignored
            // here.
            digits.append((char) ('0' + (bytes[offset + i] & 0x0F)));
        }
        // Pads with zeros so at least one digit stands before the point, for example digits "5" at
        // scale 2 become "005", then "0.05".
        while (digits.length() <= scale) {
            digits.insert(0, '0');
        }
        if (scale > 0) {
            digits.insert(digits.length() - scale, '.');
        }
        // For example bytes F1 F2 D3 at scale 1 read "12.3", and the D in the last byte makes it
        // "-12.3".
        int sign = (bytes[offset + length - 1] >> 4) & 0x0F;
        if (sign == 0x0D || sign == 0x0B) {
            digits.insert(0, '-');
        }
        return digits.toString();
    }

    public BigDecimal toBigDecimal(byte[] bytes, int offset, int length, int scale) {
        return new BigDecimal(toStr(bytes, offset, length, scale));
    }

    public Object toObject(byte[] bytes, int offset, int length, int scale) {
        return toBigDecimal(bytes, offset, length, scale);
    }
}
