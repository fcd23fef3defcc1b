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
}
