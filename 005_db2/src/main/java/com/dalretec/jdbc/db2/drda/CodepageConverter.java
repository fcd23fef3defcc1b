package com.dalretec.jdbc.db2.drda;

import com.dalretec.db2util.CcsidConverter;

import java.math.BigDecimal;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

/**
 * Small conversions of the request and reply data: the message tokens of an SQLCA, code points
 * and bytes as hex text, the DB2 SQLTYPE of a JDBC type, the byte order of numbers from servers
 * that send them the other way round.
 */
public class CodepageConverter
{
    private static String footprint = "$Revision: #1 $";

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    final DrdaContext context;

    public CodepageConverter(DrdaContext context)
    {
        this.context = context;
    }

    /** A code point or code of a reply as text, for messages: 0x2204 gives "0x2204". */
    public String getCodepageName(int code)
    {
        return "0x" + Integer.toHexString(code & 0xFFFF).toUpperCase();
    }

    /** Two hex digits: 10 gives "0A". */
    public String toHex(byte value)
    {
        return new String(new char[] { HEX[(value >> 4) & 0xF], HEX[value & 0xF] });
    }

    /**
     * The message tokens of an SQLCA: the bytes split at each separator byte (0xFF), at most
     * maxTokens of them, each decoded through encoding. No bytes give no tokens (null).
     */
    public String[] decodeStrings(byte[] bytes, int maxTokens, short separator, CcsidConverter encoding)
    {
        if (bytes == null)
            return null;
        List<String> tokens = new ArrayList<String>();
        int start = 0;
        for (int i = 0; i <= bytes.length && tokens.size() < maxTokens; i++) {
            if (i == bytes.length || (bytes[i] & 0xFF) == (separator & 0xFF)) {
                tokens.add(encoding.decode(bytes, start, i - start));
                start = i + 1;
            }
        }
        return tokens.toArray(new String[tokens.size()]);
    }

    /**
     * The DB2 SQLTYPE of a JDBC type for an SQLDA entry, the nullable form one higher; 0 for
     * a type that has none (Types.OTHER).
     */
    public int mapType(int jdbcType, boolean nullable)
    {
        int sqlType;
        switch (jdbcType) {
            case Types.DATE: sqlType = 384; break;
            case Types.TIME: sqlType = 388; break;
            case Types.TIMESTAMP: sqlType = 392; break;
            case Types.BLOB: sqlType = 404; break;
            case Types.CLOB: sqlType = 408; break;
            case Types.VARCHAR: sqlType = 448; break;
            case Types.CHAR: sqlType = 452; break;
            case Types.LONGVARCHAR: sqlType = 456; break;
            case Types.DOUBLE:
            case Types.FLOAT:
            case Types.REAL: sqlType = 480; break;
            case Types.DECIMAL: sqlType = 484; break;
            case Types.NUMERIC: sqlType = 488; break;
            case Types.BIGINT: sqlType = 492; break;
            case Types.INTEGER: sqlType = 496; break;
            case Types.SMALLINT:
            case Types.TINYINT:
            case Types.BIT:
            case Types.BOOLEAN: sqlType = 500; break;
            case Types.VARBINARY:
            case Types.LONGVARBINARY: sqlType = 908; break;
            case Types.BINARY: sqlType = 912; break;
            default: return 0;
        }
        return nullable ? sqlType + 1 : sqlType;
    }

    /** The int with its bytes in the other order. */
    public static int swapInt(int value)
    {
        return Integer.reverseBytes(value);
    }

    /** The long with its bytes in the other order. */
    public static long swapLong(long value)
    {
        return Long.reverseBytes(value);
    }

    /** The decimal's digits without an exponent: 1E+3 gives "1000". */
    public static String decimalToString(BigDecimal value)
    {
        return value.toPlainString();
    }

    /** The bytes written as hex digits, two a byte ("0A1B" gives 0x0A, 0x1B). */
    public static byte[] hexToBytes(CharSequence hex)
    {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++)
            bytes[i] = (byte) ((Character.digit(hex.charAt(2 * i), 16) << 4) | Character.digit(hex.charAt(2 * i + 1), 16));
        return bytes;
    }

    /** The scratch buffer a data type starts with before its first value grows it. */
    public static final char[] defaultChars = new char[0];

    /** The tens and the units digit of 0 to 99 as text ('0' to '9'). */
    public static final byte[] DIGIT_TENS = new byte[100];
    public static final byte[] DIGIT_UNITS = new byte[100];
    static
    {
        for (int i = 0; i < 100; i++)
        {
            DIGIT_TENS[i] = (byte) ('0' + i / 10);
            DIGIT_UNITS[i] = (byte) ('0' + i % 10);
        }
    }

    /** The JDBC type's name (3 gives "DECIMAL"), or "OTHER" for a number JDBC doesn't name. */
    public static String describeType(int jdbcType)
    {
        try {
            return java.sql.JDBCType.valueOf(jdbcType).getName();
        } catch (IllegalArgumentException e) {
            return java.sql.JDBCType.OTHER.getName();
        }
    }

    /**
     * What a DECFLOAT value (IEEE 754 decimal64 or decimal128, the sign bit first) is: 0 NaN,
     * 1 negative infinity, 2 positive infinity, 3 a number.
     */
    public static int decimalKind(byte[] bytes, int offset)
    {
        int combination = (bytes[offset] >> 2) & 0x1F;
        if ((combination & 0x1E) == 0x1E)
            return (combination & 1) != 0 ? 0 : (bytes[offset] < 0 ? 1 : 2);
        return 3;
    }

    /**
     * The number a DECFLOAT value of length bytes (8 or 16) holds: the combination field gives
     * the leading digit and the exponent's two high bits, the exponent continuation follows, then
     * the coefficient's densely packed declets of three digits.
     */
    public static BigDecimal toBigDecimal(byte[] bytes, int offset, int length)
    {
        int exponentBits = length == 8 ? 8 : 12;
        int bias = length == 8 ? 398 : 6176;
        java.math.BigInteger bits = new java.math.BigInteger(1, java.util.Arrays.copyOfRange(bytes, offset, offset + length));
        int total = length * 8;
        int combination = bits.shiftRight(total - 6).intValue() & 0x1F;
        int exponentHigh;
        int leading;
        if ((combination & 0x18) == 0x18)
        {
            exponentHigh = (combination >> 1) & 3;
            leading = 8 + (combination & 1);
        }
        else
        {
            exponentHigh = (combination >> 3) & 3;
            leading = combination & 7;
        }
        int exponent = (exponentHigh << exponentBits)
            | (bits.shiftRight(total - 6 - exponentBits).intValue() & ((1 << exponentBits) - 1));
        int declets = (total - 6 - exponentBits) / 10;
        StringBuilder digits = new StringBuilder().append(leading);
        for (int i = declets - 1; i >= 0; i--)
        {
            int d = bits.shiftRight(i * 10).intValue() & 0x3FF;
            digits.append(declet(d));
        }
        BigDecimal value = new BigDecimal(new java.math.BigInteger(digits.toString()), bias - exponent);
        return bytes[offset] < 0 ? value.negate() : value;
    }

    /** The three digits of a densely packed declet (bits p q r s t u v w x y). */
    private static String declet(int d)
    {
        int p = (d >> 9) & 1, q = (d >> 8) & 1, r = (d >> 7) & 1, s = (d >> 6) & 1, t = (d >> 5) & 1;
        int u = (d >> 4) & 1, v = (d >> 3) & 1, w = (d >> 2) & 1, x = (d >> 1) & 1, y = d & 1;
        int pqr = d >> 7, stu = (d >> 4) & 7, wxy = d & 7, d2, d1, d0;
        if (v == 0) { d2 = pqr; d1 = stu; d0 = wxy; }
        else if (w == 0 && x == 0) { d2 = pqr; d1 = stu; d0 = 8 + y; }
        else if (w == 0) { d2 = pqr; d1 = 8 + u; d0 = (s << 2) | (t << 1) | y; }
        else if (x == 0) { d2 = 8 + r; d1 = stu; d0 = (p << 2) | (q << 1) | y; }
        else if (s == 0 && t == 0) { d2 = 8 + r; d1 = 8 + u; d0 = (p << 2) | (q << 1) | y; }
        else if (s == 0) { d2 = 8 + r; d1 = (p << 2) | (q << 1) | u; d0 = 8 + y; }
        else if (t == 0) { d2 = pqr; d1 = 8 + u; d0 = 8 + y; }
        else { d2 = 8 + r; d1 = 8 + u; d0 = 8 + y; }
        return "" + d2 + d1 + d0;
    }
}
