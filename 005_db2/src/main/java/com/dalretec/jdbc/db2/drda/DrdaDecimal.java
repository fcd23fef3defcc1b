package com.dalretec.jdbc.db2.drda;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;

/**
 * DRDA's packed decimal: two digits a byte, the last half byte the sign (0xD or 0xB negative,
 * any other positive).
 */
public class DrdaDecimal {
    private static String footprint = "$Revision:   1.0.0.0  $";

    /** The number the packed bytes hold, with scale digits after the point, as text. */
    public static String decode(byte[] packed, int scale) {
        // Every byte gives two digits except the last, whose low half is the sign. So 3 bytes give
        // 5 digits.
        StringBuilder digits = new StringBuilder(packed.length * 2);
        for (int i = 0; i < packed.length; i++) {
            digits.append((char) ('0' + ((packed[i] >> 4) & 0x0F)));
            if (i < packed.length - 1) {
                digits.append((char) ('0' + (packed[i] & 0x0F)));
            }
        }
        int sign = packed[packed.length - 1] & 0x0F;
        // Zeros are added until a digit stands before the point. For example, digits 5 with scale
        // 2 become 005, then 0.05.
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

    /** The number in length packed bytes from offset on, with scale digits after the point. */
    public BigDecimal toBigDecimal(byte[] bytes, int offset, int length, int scale) {
        return new BigDecimal(toDecimalString(bytes, offset, length, scale));
    }

    public String toDecimalString(byte[] bytes, int offset, int length, int scale) {
        return decode(Arrays.copyOfRange(bytes, offset, offset + length), scale);
    }

    /**
     * The value in precision / 2 + 1 packed bytes with scale digits after the point, its sign
     * 0xC or 0xD; digits past the scale are dropped.
     */
    public byte[] encode(BigDecimal value, int precision, int scale) {
        // RoundingMode.DOWN truncates toward zero: 1.239 at scale 2 becomes 1.23, and -1.239
        // becomes -1.23.
        BigDecimal scaled = value.setScale(scale, RoundingMode.DOWN);
        String digits = scaled.unscaledValue().abs().toString();
        // The array is at least precision / 2 + 1 bytes long, and longer if the digits need more
        // room. For example, precision 5 gives 3 bytes: 5 digits plus the sign.
        byte[] packed = new byte[Math.max(precision / 2 + 1, digits.length() / 2 + 1)];
        // This starts at the sign half byte. Digits fill leftward from the half before it, with
        // even halves taking the high bits.
        int nibble = packed.length * 2 - 1;
        packed[packed.length - 1] = (byte) (scaled.signum() < 0 ? 0x0D : 0x0C);
        for (int i = digits.length() - 1; i >= 0; i--) {
            nibble--;
            int digit = digits.charAt(i) - '0';
            packed[nibble / 2] |= (byte) (nibble % 2 == 0 ? digit << 4 : digit);
        }
        return packed;
    }
}
