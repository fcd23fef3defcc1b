package com.dalretec.jdbc.db2.drda;

import java.math.BigDecimal;
import java.math.MathContext;

/**
 * DECFLOAT values written as IEEE 754 decimal128: the sign bit, the combination field (the
 * exponent's two high bits and the leading digit), the exponent continuation, then the other 33
 * digits as densely packed declets; CodepageConverter.toBigDecimal reads them back.
 */
public class DrdaDecFloat {
    private static String footprint = "$Revision:   1.0.0.0  $";

    /** Writes the value's 16 bytes into target from offset on and returns how many were written. */
    public int encode(BigDecimal value, byte[] target, int offset) {
        // Rounding to 34 significant digits first makes the coefficient fit decimal128.
        BigDecimal rounded = value.round(MathContext.DECIMAL128);
        String digits = rounded.unscaledValue().abs().toString();
        StringBuilder padded = new StringBuilder();
        // The coefficient is left-padded to 34 digits: one leading digit, then 33 digits that make
        // 11 declets.
        for (int i = digits.length(); i < 34; i++) {
            padded.append('0');
        }
        padded.append(digits);
        // The exponent bias is 6176. For example, 1.5 has unscaled value 15 and scale 1, giving an
        // exponent of 6175.
        int exponent = -rounded.scale() + 6176;
        int leading = padded.charAt(0) - '0';
        // These are the exponent's two high bits. exponent & 0xFFF below supplies the 12-bit
        // continuation.
        int high = exponent >> 12;
        // A leading digit of 0-7 gives the high bits followed by the 3 digit bits. A leading 8 or
        // 9 gives 11, then the high bits, then the digit's low bit. For example, high 1 with
        // leading 5 gives 13, and high 1 with leading 9 gives 0x1B.
        int combination = leading < 8 ? (high << 3) | leading : 0x18 | (high << 1) | (leading - 8);
        java.math.BigInteger bits = java.math.BigInteger.valueOf(rounded.signum() < 0 ? 1 : 0);
        bits = bits.shiftLeft(5).or(java.math.BigInteger.valueOf(combination));
        bits = bits.shiftLeft(12).or(java.math.BigInteger.valueOf(exponent & 0xFFF));
        for (int i = 1; i < 34; i += 3) {
            bits = bits.shiftLeft(10).or(java.math.BigInteger.valueOf(declet(padded.charAt(i) - '0',
                padded.charAt(i + 1) - '0', padded.charAt(i + 2) - '0')));
        }
        // The value is never negative, so toByteArray may add a zero sign byte (17 bytes) or give
        // fewer than 16. The last bytes are right-aligned after the target is zeroed.
        byte[] bytes = bits.toByteArray();
        java.util.Arrays.fill(target, offset, offset + 16, (byte) 0);
        int n = Math.min(bytes.length, 16);
        System.arraycopy(bytes, bytes.length - n, target, offset + 16 - n, n);
        return 16;
    }

    /** The densely packed declet of three digits (bits p q r s t u v w x y). */
    private static int declet(int d2, int d1, int d0) {
        int a = d2 >> 3, b = (d2 >> 2) & 1, c = (d2 >> 1) & 1, d = d2 & 1;
        int e = d1 >> 3, f = (d1 >> 2) & 1, g = (d1 >> 1) & 1, h = d1 & 1;
        int i = d0 >> 3, j = (d0 >> 2) & 1, k = (d0 >> 1) & 1, m = d0 & 1;
        int[] p;
        // The case index is formed from the high bits of the three digits, so it records which
        // digits are 8 or 9. For example, 1, 2, 3 falls in case 0 and packs to 0b0010100011 = 163.
        switch ((a << 2) | (e << 1) | i) {
            case 0: p = new int[] {b, c, d, f, g, h, 0, j, k, m}; break;
            case 1: p = new int[] {b, c, d, f, g, h, 1, 0, 0, m}; break;
            case 2: p = new int[] {b, c, d, j, k, h, 1, 0, 1, m}; break;
            case 3: p = new int[] {b, c, d, 1, 0, h, 1, 1, 1, m}; break;
            case 4: p = new int[] {j, k, d, f, g, h, 1, 1, 0, m}; break;
            case 5: p = new int[] {f, g, d, 0, 1, h, 1, 1, 1, m}; break;
            case 6: p = new int[] {j, k, d, 0, 0, h, 1, 1, 1, m}; break;
            default: p = new int[] {0, 0, d, 1, 1, h, 1, 1, 1, m}; break;
        }
        int declet = 0;
        for (int bit : p) {
            declet = (declet << 1) | bit;
        }
        return declet;
    }
}
