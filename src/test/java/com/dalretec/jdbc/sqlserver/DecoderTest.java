/*
 * Checks the SQL Server value decoders one type at a time. cases() and nulls() are tables of a
 * type name, an internal type code, optional column metadata and the raw bytes of a value. read()
 * has the connection's createData build a value for the code, decodes one copy of the bytes with
 * onToken and skips a second copy with onEnd. A marker after each copy shows that the decoder
 * consumed exactly its own bytes. The tests then compare a getter's result with the expected
 * value, or check that a NULL reads as null through every route.
 */
package com.dalretec.jdbc.sqlserver;

import static com.dalretec.jdbc.sqlserver.TdsTestSupport.bytes;
import static com.dalretec.jdbc.sqlserver.TdsTestSupport.concat;
import static com.dalretec.jdbc.sqlserver.TdsTestSupport.le;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dalretec.jdbc.mysqlbase.MessageHolder;
import com.dalretec.jdbc.sqlserver.tds.TdsMessage;
import com.dalretec.jdbc.sqlserverbase.BaseData;
import com.dalretec.jdbc.sqlserverbase.ColumnMetadata;
import com.dalretec.sqlserverutil.Collation;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.Properties;

import org.junit.Test;

/**
 * Each column type read from the bytes MS-TDS gives for it, through the value the connection's type
 * factory makes for its internal type code, and read back through a getter. After the value the
 * session must stand on the next byte, whether the value was read (onToken) or skipped (onEnd).
 */
public class DecoderTest
{
    /**
     * Selects which accessor a case reads through; every call gets the connection's exception
     * holder.
     */
    interface Getter
    {
        Object get(BaseData v, MessageHolder ex) throws Exception;
    }

    static final Getter BOOL = (v, ex) -> v.getBoolean(ex);
    static final Getter INT = (v, ex) -> v.getInt(ex);
    static final Getter LONG = (v, ex) -> v.getLong(ex);
    static final Getter FLOAT = (v, ex) -> v.getFloat(ex);
    static final Getter DOUBLE = (v, ex) -> v.getDouble(ex);
    static final Getter DEC = (v, ex) -> v.getBigDecimal(ex);
    static final Getter STRING = (v, ex) -> v.getString(-1, ex);
    static final Getter TS = (v, ex) -> v.getTimestamp(ex);
    static final Getter BYTES = (v, ex) -> v.getBytes(-1, null, ex);
    static final Getter VALUE = (v, ex) -> v.getValue();

    /**
     * A decoder that takes too few or too many bytes leaves the session on some other byte, which
     * the check after each copy catches unless that byte happens to equal the mark.
     */
    static final int MARK = 0x7E;
    static final Collation LATIN1 = new Collation("windows-1252");

    /**
     * Supplies only length, scale through getBaseLength, flags 0 and a collation. The char,
     * varchar and text cases pass Windows-1252, and the UTF-16 and binary cases pass none.
     */
    static ColumnMetadata meta(final int length, final int scale, final Collation collation)
    {
        return new ColumnMetadata() {
            public int getLength() { return length; }
            public int getBaseLength() { return scale; }
            public int getFlags() { return 0; }
            public Collation getCollation(Properties p) { return collation; }
        };
    }

    static byte[] s(String text, String charset) throws Exception
    {
        return text.getBytes(charset);
    }

    /** text, ntext and image: text pointer (16 bytes), timestamp (8 bytes), 4-byte length, data. */
    static byte[] textPtr(byte[] data)
    {
        // bytes(16) is the pointer length byte, and both the pointer and the timestamp are zeros
        // here.
        return concat(bytes(16), new byte[16], new byte[8], le(data.length, 4), data);
    }

    static final LocalDate DAY = LocalDate.of(2020, 1, 2);
    /**
     * The datetime and smalldatetime cases count days from 1900-01-01, and date, datetime2 and
     * datetimeoffset count from 0001-01-01.
     */
    static final long DAYS_1900 = ChronoUnit.DAYS.between(LocalDate.of(1900, 1, 1), DAY);
    static final long DAYS_0001 = ChronoUnit.DAYS.between(LocalDate.of(1, 1, 1), DAY);
    /**
     * 03:04:05 as seconds: 10800 + 240 + 5 = 11045.
     */
    static final long SECONDS = 3 * 3600 + 4 * 60 + 5;

    static byte[] money(String value)
    {
        long units = new BigDecimal(value).movePointRight(4).longValueExact();
        // Example: -12.3456 gives -123456 units, so the high half is -1, written as four 0xFF
        // bytes, followed by the low half.
        return concat(le(units >> 32, 4), le(units, 4));     // high half first
    }

    static byte[] decimal(String value, int scale)
    {
        BigDecimal d = new BigDecimal(value);
        byte[] be = d.unscaledValue().abs().toByteArray();
        byte[] magnitude = new byte[16];
        // toByteArray is big-endian, so the loop reverses it into 16 little-endian magnitude
        // bytes.
        for (int i = 0; i < be.length && i < 16; i++)
            magnitude[i] = be[be.length - 1 - i];
        // The leading byte 17 is the length: one sign byte (1 for non-negative, 0 for negative)
        // plus the 16 magnitude bytes.
        return concat(bytes(17, d.signum() < 0 ? 0 : 1), magnitude);
    }

    /**
     * In every varchar(max) row an 8-byte total length comes first, then length-prefixed chunks
     * ended by a zero-length chunk, 3 + 4 = 7 here. A sql_variant carries a 4-byte total, which is
     * 6 for the int: a base type byte, a property count of 0 and four value bytes.
     */
    Object[][] cases() throws Exception
    {
        // Time of day counts 1/300-second ticks, so 11045 * 300 + 2 is 03:04:05 plus 2/300 s,
        // about 6.7 ms, which the expected value shows as .007.
        byte[] datetime = concat(le(DAYS_1900, 4), le(SECONDS * 300 + 2, 4));
        // A two-byte day count, then minutes since midnight, 184 for 03:04.
        byte[] smalldatetime = concat(le(DAYS_1900, 2), le(3 * 60 + 4, 2));
        // Five bytes of 100-ns ticks since midnight, here 03:04:05.1234567, then a three-byte day
        // count.
        byte[] datetime2 = concat(le(SECONDS * 10000000L + 1234567, 5), le(DAYS_0001, 3));
        // The time is stored one hour earlier than local and followed by a 60-minute offset, so
        // the expected text shows 03:04:05 +01:00.
        byte[] offsetUtc = concat(le((SECONDS - 3600) * 10000000L + 1234567, 5), le(DAYS_0001, 3), le(60, 2));
        byte[] nvarchar = s("Grüße €", "UTF-16LE");
        // The variant header is a base type byte and a count of 7 property bytes, which are the
        // five collation bytes and the two-byte maximum length 40; the value follows.
        byte[] variantNvarchar = concat(bytes(0xE7, 7, 0x09, 0x04, 0xD0, 0x00, 0x34), le(40, 2), nvarchar);
        // The expected values show padding: char(4) pads ab with spaces, nchar(3) pads two
        // characters to three, and binary(4) pads with a zero byte. Fixed types carry no prefix,
        // while their nullable forms put a length byte first.
        return new Object[][] {
            // name, internal code, metadata, bytes of the value, getter, expected
            {"bit", 71, null, bytes(1), BOOL, true},
            {"bit (BITN)", 72, null, bytes(1, 1), BOOL, true},
            {"tinyint", 55, null, bytes(0xC8), INT, 200},
            {"tinyint (INTN)", 58, null, bytes(1, 0xC8), INT, 200},
            {"smallint", 57, null, le(-2, 2), INT, -2},
            {"smallint (INTN)", 58, null, concat(bytes(2), le(-2, 2)), INT, -2},
            {"int", 51, null, le(-123456, 4), INT, -123456},
            {"int (INTN)", 52, null, concat(bytes(4), le(-123456, 4)), INT, -123456},
            {"bigint", 59, null, le(-9876543210L, 8), LONG, -9876543210L},
            {"bigint (INTN)", 60, null, concat(bytes(8), le(-9876543210L, 8)), LONG, -9876543210L},
            {"real", 61, null, le(Float.floatToIntBits(1.5f), 4), FLOAT, 1.5f},
            {"real (FLTN)", 62, null, concat(bytes(4), le(Float.floatToIntBits(1.5f), 4)), FLOAT, 1.5f},
            {"float", 63, null, le(Double.doubleToLongBits(-2.25), 8), DOUBLE, -2.25},
            {"float (FLTN)", 64, null, concat(bytes(8), le(Double.doubleToLongBits(-2.25), 8)), DOUBLE, -2.25},
            {"money", 67, null, money("-12.3456"), DEC, new BigDecimal("-12.3456")},
            {"money (MONEYN)", 68, null, concat(bytes(8), money("922337203685477.5807")), DEC, new BigDecimal("922337203685477.5807")},
            {"smallmoney", 65, null, le(123456, 4), DEC, new BigDecimal("12.3456")},
            {"smallmoney (MONEYN)", 68, null, concat(bytes(4), le(-123456, 4)), DEC, new BigDecimal("-12.3456")},
            {"datetime", 152, null, datetime, TS, Timestamp.valueOf("2020-01-02 03:04:05.007")},
            {"datetime (DATETIMN)", 158, null, concat(bytes(8), datetime), STRING, "2020-01-02 03:04:05.007"},
            {"smalldatetime", 153, null, smalldatetime, TS, Timestamp.valueOf("2020-01-02 03:04:00")},
            {"smalldatetime (DATETIMN)", 165, null, concat(bytes(4), smalldatetime), STRING, "2020-01-02 03:04:00.0"},
            {"date", 162, null, concat(bytes(3), le(DAYS_0001, 3)), STRING, "2020-01-02"},
            {"datetime2(7)", 166, meta(0, 7, null), concat(bytes(8), datetime2), STRING, "2020-01-02 03:04:05.1234567"},
            {"datetimeoffset(7)", 168, meta(0, 7, null), concat(bytes(10), offsetUtc), STRING, "2020-01-02 03:04:05.1234567 +01:00"},
            {"decimal(5,2)", 159, meta(5, 2, null), concat(bytes(5, 1), le(1234, 4)), STRING, "12.34"},
            {"decimal(5,2) < 0", 159, meta(5, 2, null), concat(bytes(5, 0), le(5, 4)), DEC, new BigDecimal("-0.05")},
            {"decimal(38,4)", 159, meta(38, 4, null), decimal("-1234567890123456789012345.6789", 4), DEC, new BigDecimal("-1234567890123456789012345.6789")},
            {"char(4)", 54, meta(4, 0, LATIN1), concat(le(2, 2), s("ab", "windows-1252")), STRING, "ab  "},
            {"varchar", 53, meta(10, 0, LATIN1), concat(le(5, 2), s("café!", "windows-1252")), STRING, "café!"},
            {"nchar(3)", 70, meta(3, 0, null), concat(le(4, 2), s("äö", "UTF-16LE")), STRING, "äö "},
            {"nvarchar", 69, meta(40, 0, null), concat(le(nvarchar.length, 2), nvarchar), STRING, "Grüße €"},
            {"binary(4)", 163, meta(4, 0, null), concat(le(3, 2), bytes(1, 2, 3)), BYTES, bytes(1, 2, 3, 0)},
            {"text", 73, meta(0, 0, LATIN1), textPtr(s("café", "windows-1252")), STRING, "café"},
            {"ntext", 74, null, textPtr(nvarchar), STRING, "Grüße €"},
            {"image", 75, null, textPtr(bytes(9, 8, 7)), BYTES, bytes(9, 8, 7)},
            {"varchar(max) in chunks", 76, meta(-1, 0, LATIN1),
                concat(le(7, 8), le(3, 4), s("abc", "windows-1252"), le(4, 4), s("défg", "windows-1252"), le(0, 4)), STRING, "abcdéfg"},
            {"sql_variant int", 169, null, concat(le(6, 4), bytes(0x38, 0), le(42, 4)), INT, 42},
            {"sql_variant nvarchar", 169, null, concat(le(variantNvarchar.length, 4), variantNvarchar), STRING, "Grüße €"},
        };
    }

    /**
     * The null form differs by type. A zero length byte is used for the nullable fixed types,
     * decimal, text, ntext and image, and 0xFFFF for the two-byte-length string and binary types.
     * varchar(max) uses -1 as its 8-byte total and sql_variant a zero total.
     */
    Object[][] nulls()
    {
        return new Object[][] {
            {"bit", 72, null, bytes(0)}, {"tinyint/smallint", 58, null, bytes(0)}, {"int", 52, null, bytes(0)},
            {"bigint", 60, null, bytes(0)}, {"real", 62, null, bytes(0)}, {"float", 64, null, bytes(0)},
            {"money", 68, null, bytes(0)}, {"datetime", 158, null, bytes(0)}, {"smalldatetime", 165, null, bytes(0)},
            {"date", 162, null, bytes(0)}, {"datetime2", 166, meta(0, 7, null), bytes(0)},
            {"datetimeoffset", 168, meta(0, 7, null), bytes(0)}, {"decimal", 159, meta(5, 2, null), bytes(0)},
            {"char", 54, meta(4, 0, LATIN1), bytes(0xFF, 0xFF)}, {"varchar", 53, meta(4, 0, LATIN1), bytes(0xFF, 0xFF)},
            {"nchar", 70, meta(4, 0, null), bytes(0xFF, 0xFF)}, {"nvarchar", 69, meta(4, 0, null), bytes(0xFF, 0xFF)},
            {"binary", 163, meta(4, 0, null), bytes(0xFF, 0xFF)}, {"text", 73, meta(0, 0, LATIN1), bytes(0)},
            {"ntext", 74, null, bytes(0)}, {"image", 75, null, bytes(0)}, {"varchar(max)", 76, meta(-1, 0, LATIN1), le(-1, 8)},
            {"sql_variant", 169, null, le(0, 4)},
        };
    }

    /** Reads the value (onToken), checks the mark after it, skips a second copy (onEnd), checks the mark. */
    BaseData read(TdsTestSupport s, int code, ColumnMetadata md, byte[] value) throws Exception
    {
        // Both copies and both marks go into one response, split into packets of 4096 bytes.
        TdsMessage msg = s.response(concat(value, bytes(MARK), value, bytes(MARK)), 4096);
        // The value must also be a PacketListener, as the casts below assume.
        BaseData v = s.impl.createData(code, md);
        ((PacketListener) v).onToken(msg);
        assertEquals("after the value", MARK, msg.session.readUnsignedByte());
        ((PacketListener) v).onEnd(msg);
        assertEquals("after skipping the value", MARK, msg.session.readUnsignedByte());
        return v;
    }

    @Test
    public void eachTypeDecodesFromItsBytes() throws Exception
    {
        TdsTestSupport s = new TdsTestSupport();
        for (Object[] c : cases()) {
            BaseData v = read(s, (Integer) c[1], (ColumnMetadata) c[2], (byte[]) c[3]);
            Object got = ((Getter) c[4]).get(v, s.connection.exceptions);
            // Arrays are compared by content, where assertEquals would compare references.
            if (c[5] instanceof byte[])
                assertArrayEquals((String) c[0], (byte[]) c[5], (byte[]) got);
            else
                assertEquals((String) c[0], c[5], got);
        }
    }

    @Test
    public void nullOfEachNullableTypeReadsAsNull() throws Exception
    {
        TdsTestSupport s = new TdsTestSupport();
        for (Object[] c : nulls()) {
            BaseData v = read(s, (Integer) c[1], (ColumnMetadata) c[2], (byte[]) c[3]);
            assertTrue((String) c[0], v.isNull());
            assertNull((String) c[0], v.getValue());
            // getString must give null for a NULL, not empty text.
            assertNull((String) c[0], v.getString(-1, s.connection.exceptions));
        }
    }
}
