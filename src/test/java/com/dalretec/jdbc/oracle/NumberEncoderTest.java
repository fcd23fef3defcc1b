/*
 * Checks NumberEncoder against fixed byte arrays and round-trips its output through
 * NumericValueBase. Ints, longs and BigDecimals are encoded into a 22-byte buffer, cut to the
 * length the encoder returns, and decoded back to text, a long or a BigDecimal. The expected
 * arrays pin the exact bytes, so any change to the encoding shows up here. A third test checks
 * that malformed numeric text fails with error 6024, while exponent notation is accepted.
 */
package com.dalretec.jdbc.oracle;

import com.dalretec.jdbc.oraclebase.Binder;
import org.junit.Test;

import java.math.BigDecimal;
import java.sql.SQLException;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

public class NumberEncoderTest {

    private static byte[] b(int... v) {
        byte[] r = new byte[v.length];
        for (int i = 0; i < v.length; i++) {
            r[i] = (byte) v[i];
        }
        return r;
    }

    private static byte[] cut(byte[] buf, int n) {
        byte[] r = new byte[n];
        System.arraycopy(buf, 0, r, 0, n);
        return r;
    }

    private static byte[] encodeInt(int x) {
        // The encoder returns how many bytes it wrote, and cut keeps just those, so array
        // comparisons see no trailing zeros.
        byte[] buf = new byte[22];
        return cut(buf, NumberEncoder.encodeInt(buf, 0, x));
    }

    private static byte[] encodeLong(long x) {
        byte[] buf = new byte[22];
        return cut(buf, NumberEncoder.encodeLong(buf, 0, x));
    }

    private static byte[] encode(String x) throws SQLException {
        byte[] buf = new byte[22];
        return cut(buf, NumberEncoder.encodeBigDecimal(buf, 0, new BigDecimal(x), new OracleImplConnection(), new Binder()));
    }

    private static String decode(byte[] v) {
        // numberToString turns the bytes back into plain decimal text; null is passed as its last
        // argument.
        return NumericValueBase.numberToString(v, 0, v.length, null);
    }

    @Test
    public void valuesEncodeToNumberBytesAndDecodeBack() throws Exception {
        assertArrayEquals(b(0x80), encodeInt(0));
        assertArrayEquals(b(0xC1, 2), encodeInt(1));
        assertArrayEquals(b(0x3E, 100, 102), encodeInt(-1));
        assertArrayEquals(b(0xC2, 2, 24, 46), encode("123.45"));
        assertArrayEquals(b(0xC7, 2, 24, 46, 68, 90, 2, 24), encodeLong(1234567890123L));
        assertArrayEquals(b(0xCA, 13, 35, 57, 79, 91, 13, 35, 57, 79, 91, 51), encode("12345678901234567890.5"));

        assertEquals("0", decode(encodeInt(0)));
        assertEquals("1", decode(encodeInt(1)));
        assertEquals("-1", decode(encodeInt(-1)));
        assertEquals("123.45", decode(encode("123.45")));
        // The length 8 is passed directly; it is the size of the expected array above.
        assertEquals(1234567890123L, NumericValueBase.decodeLong(encodeLong(1234567890123L), 0, 8));
        assertEquals("12345678901234567890.5", decode(encode("12345678901234567890.5")));
    }

    @Test
    public void negativesAndFractionsRoundTrip() throws Exception {
        String[] values = {"-123.45", "0.001", "-0.5", "100", "-100000000", "1E+20", "-98765432109876543210"};
        for (String v : values) {
            // compareTo is used instead of equals, so a decoded value with another scale or
            // exponent form, such as 1E+20, still matches; the input text is the failure message.
            assertEquals(v, new BigDecimal(v).compareTo(NumericValueBase.toBigDecimal(encode(v), 0, encode(v).length)), 0);
        }
        // The minimum values test sign handling at the edge of each range, where negating the
        // value would overflow.
        assertEquals(Long.MIN_VALUE, NumericValueBase.decodeLong(encodeLong(Long.MIN_VALUE), 0, encodeLong(Long.MIN_VALUE).length));
        // The fixed 7 must match the encoded length of Integer.MIN_VALUE.
        assertEquals(Integer.MIN_VALUE, NumericValueBase.decodeLong(encodeInt(Integer.MIN_VALUE), 0, 7));
    }

    @Test
    public void badTextIsRejected() throws Exception {
        byte[] buf = new byte[22];
        try {
            // '1-2' has a sign among the digits and must be rejected with error 6024.
            NumberEncoder.encodeDecimalString(buf, 0, "1-2", new Binder());
            fail();
        } catch (SQLException e) {
            assertEquals(6024, e.getErrorCode());
        }
        // Exponent text is accepted: 1.25e3 encodes to the same number as 1250.
        assertEquals("1250", decode(cut(buf, NumberEncoder.encodeNumericString(buf, 0, "1.25e3", new OracleImplConnection(), new Binder()))));
    }
}
