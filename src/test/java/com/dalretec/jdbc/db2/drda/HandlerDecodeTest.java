package com.dalretec.jdbc.db2.drda;

import com.dalretec.jdbc.db2.DB2Blob;
import com.dalretec.jdbc.db2.DB2ImplConnection;
import com.dalretec.jdbc.db2base.DataValue;
import com.dalretec.jdbc.mysqlbase.BaseEscapeTranslator;
import com.dalretec.jdbc.mysqlbase.StatementBase;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.util.Properties;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Type handlers reading one column of their FD:OCA type code from the bytes of a reply DSS, as
 * the request state picks them (setStatementType or setMappedType, then createCommand).
 */
public class HandlerDecodeTest {

    private ServerSocket server;
    private Socket peer;
    private DrdaContext context;
    private DrdaPacketReader packets;
    private DrdaInputReader reader;

    @Before
    public void connect() throws Exception {
        server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        DB2ImplConnection connection = new DB2ImplConnection() {
            public void open(Properties properties) {}
            public StatementBase createStatement() { return null; }
            public BaseEscapeTranslator getEscapeTranslator() { return null; }
            public void close() {}
            public boolean isClosed() { return false; }
            public boolean ignoresMoreResults() { return false; }
            public String getDatabaseProductName() { return "DB2"; }
        };
        connection.properties.setProperty("encryptionMethod", "noEncryption");
        context = new DrdaContext(connection, "127.0.0.1", String.valueOf(server.getLocalPort()), connection.errors);
        connection.drda = context;
        context.ebcdicFlag = true;
        peer = server.accept();
        packets = context.newSession();
        reader = new DrdaInputReader(connection, context, packets, null) {};
    }

    @After
    public void close() throws Exception {
        peer.close();
        context.getSocket().close();
        server.close();
    }

    private DrdaRequestState state(boolean scrollable) throws Exception {
        DrdaRequestState state = new DrdaRequestState(false, true, null, scrollable, null, context);
        state.requestBuffer = context.converterRegistry.getConverter("500");
        return state;
    }

    /** The server sends the column's bytes as one reply DSS, and the state's handler reads them. */
    private ColumnValue read(DrdaRequestState state, int... bytes) throws Exception {
        byte[] dss = new byte[bytes.length + 6];
        dss[0] = (byte) (dss.length >> 8);
        dss[1] = (byte) dss.length;
        dss[2] = (byte) 0xD0;
        dss[3] = 0x03;
        dss[5] = 0x01;
        for (int i = 0; i < bytes.length; i++) {
            dss[i + 6] = (byte) bytes[i];
        }
        OutputStream out = peer.getOutputStream();
        out.write(dss);
        out.flush();
        packets.fillBufferAndSetState();
        state.section.readResponse(reader, null);
        return state.section;
    }

    private ColumnValue read(int code, int... bytes) throws Exception {
        DrdaRequestState state = state(false);
        state.setStatementType(code, false);
        return read(state, bytes);
    }

    @Test
    public void everyCodeGetsTheHandlerOfThatCode() throws Exception {
        int[] codes = {2, 3, 4, 5, 10, 11, 12, 13, 14, 15, 16, 22, 23, 24, 25, 26, 27, 30, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41,
            42, 43, 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 58, 59, 60, 61, 62, 63, 64, 65, 182, 183, 192, 193,
            194, 195, 196, 197, 198, 199, 200, 201, 202, 203, 204, 205, 206, 207};
        for (int code : codes) {
            DrdaRequestState state = state(false);
            state.setStatementType(code, false);
            assertEquals(code, state.section.rowCount);
            // odd codes are the nullable ones, read after a null indicator
            assertEquals(code % 2 == 1, state.section.hasData);
        }
        // a code without a handler of its own (BOOLEAN 190) takes the VARCHAR FOR BIT DATA one
        DrdaRequestState locator = state(false);
        locator.setStatementType(190, false);
        assertEquals(40, locator.section.rowCount);
    }

    @Test
    public void integerWithNullIndicator() throws Exception {
        DrdaRequestState nullable = state(false);
        nullable.setMappedType(497, false, 4, 0);   // INTEGER, nullable: code 3
        assertEquals(300, read(nullable, 0x00, 0x00, 0x00, 0x01, 0x2C).fetchRow(0, null).getInt(null));
        assertTrue(read(nullable, 0xFF).fetchRow(0, null).isNull());

        // A scrollable request reads an even code as the nullable one after it.
        DrdaRequestState scrollable = state(true);
        scrollable.setStatementType(2, false);
        assertEquals(-2, read(scrollable, 0x00, 0xFF, 0xFF, 0xFF, 0xFE).fetchRow(0, null).getInt(null));
    }

    @Test
    public void integersInALittleEndianServersOrder() throws Exception {
        context.ebcdicFlag = false;   // TYPDEFNAM QTDSQLX86
        assertEquals(1, read(2, 0x01, 0x00, 0x00, 0x00).fetchRow(0, null).getInt(null));
        assertEquals(1, read(3, 0x00, 0x01, 0x00, 0x00, 0x00).fetchRow(0, null).getInt(null));
    }

    @Test
    public void doubleInServerByteOrder() throws Exception {
        DataValue v = read(11, 0x00, 0x3F, 0xF8, 0, 0, 0, 0, 0, 0).fetchRow(0, null);
        assertEquals(1.5, v.getDouble(null), 0.0);
    }

    @Test
    public void varcharDecodedInTheColumnCcsid() throws Exception {
        // "DB2 é" in EBCDIC 500, after a two-byte length
        assertEquals("DB2 \u00e9", read(50, 0x00, 0x05, 0xC4, 0xC2, 0xF2, 0x40, 0x51).fetchRow(0, null).getString());
    }

    @Test
    public void dateTurnedToYearMonthDayOrNull() throws Exception {
        // 01/31/2024 in EBCDIC 500: a read-only request reorders a month-first date
        DataValue v = read(33, 0x00, 0xF0, 0xF1, 0x61, 0xF3, 0xF1, 0x61, 0xF2, 0xF0, 0xF2, 0xF4).fetchRow(0, null);
        assertEquals(Date.valueOf("2024-01-31"), v.getObject());
        assertNull(read(33, 0xFF).fetchRow(0, null).getObject());
    }

    @Test
    public void fixedBinaryOfTheDescribedLength() throws Exception {
        DrdaRequestState state = state(false);
        state.setStatementType(38, false);
        state.section.setLengths(4, 0, 0, 0);
        DataValue v = read(state, 0xDE, 0xAD, 0xBE, 0xEF, 0x01).fetchRow(0, null);
        assertArrayEquals(new byte[] {(byte) 0xDE, (byte) 0xAD, (byte) 0xBE, (byte) 0xEF}, v.getBytes());
    }

    /** The codes Derby sends that only a 006 data type reads, described as Derby describes them. */
    private DataValue readDescribed(int code, int length, int... bytes) throws Exception {
        DrdaRequestState state = state(false);
        state.setStatementType(code, false);
        state.section.setLengths(length, 0, 0, 0);
        return read(state, bytes).fetchRow(0, null);
    }

    @Test
    public void packedDecimalOfTheDescribedPrecisionAndScale() throws Exception {
        // DECIMAL(10,2): length 0x0A02, six bytes of digits and the sign half byte
        assertEquals(new BigDecimal("12345678.90"),
            readDescribed(0x0E, 0x0A02, 0x01, 0x23, 0x45, 0x67, 0x89, 0x0C).getObject());
        assertEquals(new BigDecimal("-1.50"),
            readDescribed(0x0F, 0x0A02, 0x00, 0x00, 0x00, 0x00, 0x00, 0x15, 0x0D).getObject());
        DataValue none = readDescribed(0x0F, 0x0A02, 0xFF);
        assertTrue(none.isNull());
        assertNull(none.getObject());
    }

    @Test
    public void nullableTimeAsTextInTheColumnCcsid() throws Exception {
        // "13.05.42" in EBCDIC 500 after the null indicator, eight bytes as Derby describes it
        DataValue v = readDescribed(0x23, 8, 0x00, 0xF1, 0xF3, 0x4B, 0xF0, 0xF5, 0x4B, 0xF4, 0xF2);
        assertEquals(Time.valueOf("13:05:42"), v.getObject());
        assertEquals("13:05:42", v.getString(-1, null));
        assertTrue(readDescribed(0x23, 8, 0xFF).isNull());
    }

    @Test
    public void nullableZonedDecimalOfTheDescribedPrecisionAndScale() throws Exception {
        // NUMERIC(5,2): length 0x0502, a digit a byte, the sign in the last byte's high half
        assertEquals(new BigDecimal("-123.45"), readDescribed(0x11, 0x0502, 0x00, 0xF1, 0xF2, 0xF3, 0xF4, 0xD5).getObject());
        assertEquals(new BigDecimal("0.07"), readDescribed(0x11, 0x0502, 0x00, 0xF0, 0xF0, 0xF0, 0xF0, 0xF7).getObject());
        assertTrue(readDescribed(0x11, 0x0502, 0xFF).isNull());
    }

    @Test
    public void decFloatOfEightOrSixteenBytes() throws Exception {
        // 1 as decimal64 and as decimal128 (exponent biased by 398 and 6176, digit in the last declet)
        assertEquals(0, new BigDecimal("1").compareTo((BigDecimal)
            readDescribed(186, 8, 0x22, 0x38, 0, 0, 0, 0, 0, 0x01).getObject()));
        assertEquals(0, new BigDecimal("1").compareTo((BigDecimal)
            readDescribed(187, 16, 0x00, 0x22, 0x08, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0x01).getObject()));
        // a value the DECFLOAT type writes reads back the same, its leading digit 9 in the combination field
        BigDecimal value = new BigDecimal("-9876543210987654321098765432109.876");
        byte[] encoded = new byte[16];
        context.decFloatCodec.encode(value, encoded, 0);
        int[] row = new int[17];
        for (int i = 0; i < 16; i++) {
            row[i + 1] = encoded[i] & 0xFF;
        }
        assertEquals(value, readDescribed(187, 16, row).getObject());
        // a parameter given as text is written as those 16 bytes, and the writer moves past them
        DrdaRequestState parameter = state(false);
        parameter.setStatementType(187, false);
        parameter.section.setLengths(16, 0, 0, 0);
        DrdaOutputStream out = new DrdaOutputStream(context, context.ebcdicConverter);
        int start = out.position;
        parameter.dataType.writeString(null, out, parameter, value.toString());
        assertArrayEquals(encoded, java.util.Arrays.copyOfRange(out.buffer, start, out.position));
        int[] nan = new int[17];
        nan[1] = 0x7C;
        assertTrue(Double.isNaN(readDescribed(187, 16, nan).getDouble(null)));
        assertTrue(readDescribed(187, 16, 0xFF).isNull());
    }

    @Test
    public void nullableRowIdOfItsOwnLength() throws Exception {
        // ROWID (SQL type 905 when nullable) described as 40 bytes at most; the value is a
        // two-byte length and that many bytes, as a VARCHAR FOR BIT DATA's
        DrdaRequestState state = state(false);
        state.setStatementType(31, false);
        state.section.setLengths(40, 0, 0, 0);
        assertEquals(905, state.section.columnCount);
        assertArrayEquals(new byte[] {0x11, 0x22, 0x33},
            (byte[]) read(state, 0x00, 0x00, 0x03, 0x11, 0x22, 0x33).fetchRow(0, null).getObject());
        DataValue none = readDescribed(31, 40, 0xFF);
        assertTrue(none.isNull());
        assertNull(none.getObject());
    }

    @Test
    public void blobLocatorWithNullIndicator() throws Exception {
        ColumnValue locator = read(25, 0x00, 0x00, 0x00, 0x10, 0x01);
        assertArrayEquals(new byte[] {0, 0, 0x10, 0x01}, ((IntegerColumnValue) locator).bytes);
        assertTrue(locator.fetchRow(0, null).getObject() instanceof DB2Blob);
        assertTrue(read(25, 0xFF).fetchRow(0, null).isNull());
    }

    @Test
    public void lobColumnsReadANullIndicatorOnlyWhenNullable() throws Exception {
        // length 0x8004: a 4-byte length in the row (characters for a DBCLOB), the data after the row
        assertEquals(256, read(200, 0x00, 0x00, 0x01, 0x00).getMaxLength());
        assertEquals(256, read(201, 0x00, 0x00, 0x00, 0x01, 0x00).getMaxLength());
        assertEquals(5, read(203, 0x00, 0x00, 0x00, 0x00, 0x05).getMaxLength());
        assertEquals(10, read(204, 0x00, 0x00, 0x00, 0x05).getMaxLength());
        ColumnValue clob = read(207, 0x00, 0x00, 0x00, 0x00, 0x07);
        assertEquals(7, clob.getMaxLength());
        assertTrue(clob.info.hasParameters);
        for (int code : new int[] {203, 207, 27}) {
            ColumnValue none = read(code, 0xFF);
            assertTrue(none.fetchRow(0, null).isNull());
            assertTrue(!none.info.hasParameters);
        }
        // length 0x8009: a kind byte and an 8-byte length; kind 1 has the text inline in the row
        DrdaRequestState inline = state(false);
        inline.setStatementType(207, false);
        inline.section.setLengths(0x8009, 0, 0, 0);
        assertEquals("abc", read(inline, 0x00, 0x01, 0, 0, 0, 0, 0, 0, 0, 0x03, 0x81, 0x82, 0x83)
            .fetchRow(0, null).getObject());
        // a locator: 4 bytes
        assertArrayEquals(new byte[] {0, 0, 0x10, 0x01}, ((IntegerColumnValue) read(24, 0x00, 0x00, 0x10, 0x01)).bytes);
        assertArrayEquals(new byte[] {0, 0, 0, 0x09},
            ((DecimalPrecisionValue) read(27, 0x00, 0x00, 0x00, 0x00, 0x09)).dataBuffer);
    }
}
