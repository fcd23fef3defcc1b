/*
 * Tests that Oracle value accessors decode the wire bytes of dates, timestamps, intervals,
 * numbers, floats, row ids and LOBs into the values their getters return. Each test builds an
 * accessor from a stub BindInfo, and read wraps the bytes in a network packet, reads it back
 * through a fresh session and calls readValue. The test then checks the accessor's getters,
 * passing the shared binder.
 */
package com.dalretec.jdbc.oracle;

import com.dalretec.jdbc.oracle.net8.NetSession;
import com.dalretec.jdbc.oracle.net8.PacketReader;
import com.dalretec.jdbc.oracle.net8.PacketWriter;
import com.dalretec.jdbc.oracle.net8.StreamSocket;
import com.dalretec.jdbc.oraclebase.BindInfo;
import com.dalretec.jdbc.oraclebase.Binder;
import com.dalretec.oracleutil.CharConverter;
import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Properties;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class ValueDecodingTest {

    /**
     * The one connection every accessor is built on; read uses its own connection for the packet
     * round trip.
     */
    private final OracleImplConnection conn = new OracleImplConnection();
    private final Binder binder = new Binder();

    /**
     * Only sql type, precision and scale vary per test; every stub decodes text as UTF-8 and
     * reports size 64.
     */
    private static BindInfo info(final int sqlType, final int precision, final int scale) {
        return new BindInfo() {
            public int getSqlType() { return sqlType; }
            public int getPrecision() { return precision; }
            public int getScale() { return scale; }
            public CharConverter getCharConverter(Properties settings) { return new CharConverter("UTF-8"); }
            public int getSize() { return 64; }
        };
    }

    /**
     * Keeps the low eight bits of each int, so 0xCA or 180 become negative Java bytes that still
     * carry the intended bit pattern.
     */
    private static byte[] b(int... v) {
        byte[] r = new byte[v.length];
        for (int i = 0; i < v.length; i++) {
            r[i] = (byte) v[i];
        }
        return r;
    }

    /** Sends the wire form in a DATA packet and has the value read it back through readValue. */
    private static void read(final ValueAccessor value, final byte[] wire, final boolean raw) throws SQLException {
        // A separate connection, so swapping its socket for the write and then the read leaves the
        // shared conn untouched.
        OracleImplConnection c = new OracleImplConnection();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        c.context.socket = new StreamSocket(null, out);
        PacketWriter w = new NetSession(c.context).getWriter();
        w.setPacketType(6);
        w.writeUInt16(0);
        // Raw is used where the test bytes begin with their own length byte, as the row id and the
        // empty date do; the others go through writeBytes.
        if (raw) {
            w.writeRaw(wire, 0, wire.length);
        } else {
            w.writeBytes(wire, 0, wire.length);
        }
        w.endPacket();
        // The captured packet replays as input to a new session, so it is parsed by the same code
        // that reads server replies; this must follow endPacket.
        c.context.socket = new StreamSocket(new ByteArrayInputStream(out.toByteArray()), null);
        NetSession in = new NetSession(c.context);
        in.receive();
        PacketReader r = in.getReader();
        value.setCallback(ProtocolStep.NO_OP);
        value.readValue(r);
    }

    @Test
    public void dateAndTimestamps() throws Exception {
        OracleDateAccessor2 date = new OracleDateAccessor2(conn, info(Types.TIMESTAMP, 0, 0));
        // Century and year are stored plus 100 and time fields plus 1: (120-100)*100 + (124-100) =
        // 2024, and 14,46,31 give 13:45:30.
        read(date, b(120, 124, 3, 15, 14, 46, 31), false);
        assertEquals("2024-03-15 13:45:30.0", date.getString(-1, binder));
        assertEquals(Timestamp.valueOf("2024-03-15 13:45:30"), date.getTimestamp(binder));
        assertEquals(java.sql.Date.valueOf("2024-03-15"), date.getDate(1, binder));

        OracleTimestampValue ts = new OracleTimestampValue(conn, info(Types.TIMESTAMP, 0, 0));
        // The four trailing bytes are the nanoseconds, 0x075BCD15 = 123456789.
        read(ts, b(120, 124, 3, 15, 14, 46, 31, 0x07, 0x5B, 0xCD, 0x15), false);
        assertEquals(Timestamp.valueOf("2024-03-15 13:45:30.123456789"), ts.getTimestamp(binder));
        assertEquals("2024-03-15 13:45:30.123456789", ts.getString(-1, binder));

        // 12:45:30 UTC at +01:00
        OracleTimestampTzAccessor tz = new OracleTimestampTzAccessor(conn, info(Types.TIMESTAMP, 29, 0));
        read(tz, b(120, 124, 3, 15, 13, 46, 31, 0x07, 0x5B, 0xCD, 0x15, 21, 60), false);
        assertEquals("2024-03-15 13:45:30.123456789 +01:00", tz.getString(-1, binder));
        assertEquals(Timestamp.valueOf("2024-03-15 13:45:30.123456789"), tz.getTimestamp(binder));
    }

    @Test
    public void timestampWithZoneGivesWholeSecondDateAndTime() throws Exception {
        // 12:45:30 UTC at +01:00
        OracleTimestampTzAccessor tz = new OracleTimestampTzAccessor(conn, info(Types.TIMESTAMP, 29, 0));
        read(tz, b(120, 124, 3, 15, 13, 46, 31, 0x07, 0x5B, 0xCD, 0x15, 21, 60), false);
        // Both getters match the milliseconds of 13:45:30 with no fraction, so the nanoseconds are
        // dropped and the date part is kept.
        assertEquals(Timestamp.valueOf("2024-03-15 13:45:30").getTime(), tz.getDate(1, binder).getTime());
        assertEquals(Timestamp.valueOf("2024-03-15 13:45:30").getTime(), tz.getTime(1, binder).getTime());
    }

    @Test
    public void intervals() throws Exception {
        IntervalYearToMonth ym = new IntervalYearToMonth(conn, info(Types.OTHER, 2, 0));
        // Years are biased by 0x80000000 and months by 60: 2 years and 63-60 = 3 months, so
        // getLong gives 2*12+3 = 27 months.
        read(ym, b(0x80, 0, 0, 2, 63), false);
        assertEquals("+02-03", ym.getString(-1, binder));
        assertEquals(27, ym.getLong(binder));

        IntervalDayToSecond ds = new IntervalDayToSecond(conn, info(Types.OTHER, 2, 3));
        // Day 1, then hours 72-60 = 12, minutes 0 and seconds 65-60 = 5; the fraction 0x9DCD6500
        // minus 0x80000000 is 500000000 ns, shown to scale 3 as .500.
        read(ds, b(0x80, 0, 0, 1, 72, 60, 65, 0x80 | 0x1D, 0xCD, 0x65, 0x00), false);
        assertEquals("+01 12:00:05.500", ds.getString(-1, binder));
        assertEquals(1.5 + 5.5 / 86400, ds.getDouble(binder), 1e-12);
    }

    @Test
    public void numberAsTextKeepsEveryDigit() throws Exception {
        NumericStringLob n = new NumericStringLob(conn, info(Types.NUMERIC, 22, 1));
        // Exponent byte 0xCA-0xC1 = 9 puts ten base-100 digits before the point; each digit byte
        // minus 1 gives 12,34,...,90, then 50 after it.
        read(n, b(0xCA, 13, 35, 57, 79, 91, 13, 35, 57, 79, 91, 51), false);
        assertEquals("12345678901234567890.5", n.getString(-1, binder));
        // A positive length cuts the text to its first five characters.
        assertEquals("12345", n.getString(5, binder));
    }

    @Test
    public void binaryFloatAndDouble() throws Exception {
        OracleFloat f = new OracleFloat(conn, info(Types.REAL, 0, 0));
        // A positive float has its sign bit flipped on the wire: 0xBFC00000 becomes 0x3FC00000 =
        // 1.5f.
        read(f, b(0xBF, 0xC0, 0, 0), false);
        assertEquals(1.5f, f.getFloat(binder), 0f);

        BinaryDoubleValue d = new BinaryDoubleValue(conn, info(Types.DOUBLE, 0, 0));
        // A negative double has every bit inverted: 0x3FFDFF... becomes 0xC002000000000000 =
        // -2.25.
        read(d, b(0x3F, 0xFD, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF), false);
        assertEquals(-2.25, d.getDouble(binder), 0);
        assertEquals("-2.25", d.getString(-1, binder));
    }

    @Test
    public void rowIdAndNull() throws Exception {
        // length byte, object number 73001, file 4, a skipped byte, block 180, row 2
        OracleRowIdValue rowId = new OracleRowIdValue(conn, info(Types.ROWID, 0, 0));
        read(rowId, b(1, 3, 0x01, 0x1D, 0x29, 1, 4, 0, 1, 180, 1, 2), true);
        assertEquals("AAAR0pAAEAAAAC0AAC", rowId.getString(-1, binder));

        OracleDateAccessor2 empty = new OracleDateAccessor2(conn, info(Types.TIMESTAMP, 0, 0));
        // A zero length byte marks a null value, so getTimestamp returns null.
        read(empty, b(0), true);
        assertTrue(empty.isNull);
        assertNull(empty.getTimestamp(binder));
    }

    @Test
    public void longClobAndBlobValuesComeInChunks() throws Exception {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 700; i++) {
            // Each é takes two bytes in UTF-8, so the byte count and the character count of the
            // text differ.
            text.append("\u00e9t\u00e9 ").append(i).append(' ');
        }
        ClobValue clob = new ClobValue(conn, info(Types.CLOB, 0, 0));
        read(clob, text.toString().getBytes("UTF-8"), false);
        assertEquals(text.toString(), clob.getString(-1, binder));
        // The copy must carry the decoded text, not just share the accessor's read state.
        assertEquals(text.toString(), clob.copy().getString(-1, binder));

        byte[] bytes = new byte[3000];
        for (int i = 0; i < bytes.length; i++) {
            // Multiplying by 31 and keeping the low byte gives a pattern that wraps through all
            // byte values.
            bytes[i] = (byte) (i * 31);
        }
        BlobValue blob = new BlobValue(conn, info(Types.BLOB, 0, 0));
        read(blob, bytes, false);
        org.junit.Assert.assertArrayEquals(bytes, blob.getBytes(-1, null, binder));
    }
}
