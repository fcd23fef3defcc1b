/*
 * Builds in memory a reply packet holding three column descriptions and one row, laid out as a 9.x
 * server sends them, then parses it with ColumnListResponse and RowDataMessage and checks the
 * metadata and the decoded values. A first StreamSocket with only an output stream captures what
 * PacketWriter writes. A second StreamSocket with only an input stream replays those bytes to a
 * new NetSession, so writing and reading share the framing of conn.context. The column helper
 * writes each description byte by byte in the order the reader consumes it.
 */
package com.dalretec.jdbc.oracle;

import com.dalretec.jdbc.oracle.net8.ColumnListResponse;
import com.dalretec.jdbc.oracle.net8.NetSession;
import com.dalretec.jdbc.oracle.net8.PacketReader;
import com.dalretec.jdbc.oracle.net8.PacketWriter;
import com.dalretec.jdbc.oracle.net8.RowDataMessage;
import com.dalretec.jdbc.oracle.net8.StreamSocket;
import com.dalretec.jdbc.oraclebase.BaseAccessor;
import com.dalretec.jdbc.oraclebase.Binder;
import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;

import static org.junit.Assert.assertEquals;

public class ColumnDescribeTest {

    private static byte[] b(int... v) {
        byte[] r = new byte[v.length];
        for (int i = 0; i < v.length; i++) {
            r[i] = (byte) v[i];
        }
        return r;
    }

    /** One column description as a 9.x server sends it. */
    private static byte[] column(int type, int precision, int scale, int maxLength, int nullable, String name) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(type);
        out.write(0);
        out.write(precision);
        // Only these type codes get the extra byte before the scale; leaving one out would shift
        // every later field of that description.
        if (type == 2 || type == 180 || type == 181 || type == 183 || type == 231) {
            out.write(1);                // scale of numbers and timestamps: a compact short
        }
        out.write(scale);
        out.write(1);                    // max length, compact int
        out.write(maxLength);
        out.write(0);
        out.write(0);
        out.write(0);                    // no object id
        out.write(0);                    // version
        out.write(0);                    // character set id
        out.write(1);                    // form: database character set
        out.write(0);                    // max char length
        out.write(nullable);
        out.write(0);
        out.write(1);                    // name: compact length, then the bytes
        // The length is written twice, then the bytes; the names used here are plain ASCII, so the
        // byte count equals name.length().
        out.write(name.length());
        out.write(name.length());
        out.write(name.getBytes(), 0, name.length());
        out.write(0);                    // no schema
        out.write(0);                    // no type name
        return out.toByteArray();
    }

    @Test
    public void describedColumnsGiveMetadataAndTheRowIsDecoded() throws Exception {
        final OracleImplConnection conn = new OracleImplConnection();
        // Set before anything is parsed; the description bytes built by column() follow the 9.x
        // layout.
        conn.serverVersion = 902000000L;
        ByteArrayOutputStream wire = new ByteArrayOutputStream();
        conn.context.socket = new StreamSocket(null, wire);
        final byte[] amount = column(2, 10, 2, 22, 1, "AMOUNT");
        final byte[] hired = column(12, 0, 0, 7, 0, "HIRED");
        final byte[] name = column(1, 0, 0, 20, 1, "NAME");
        final byte[] text = "Zo\u00eb".getBytes("UTF-8");
        PacketWriter w = new NetSession(conn.context).getWriter();
        w.setPacketType(6);
        w.writeUInt16(0);
        w.writeShort((short) 3);
        w.writeByte((byte) 0);
        w.writeRaw(amount, 0, amount.length);
        w.writeRaw(hired, 0, hired.length);
        w.writeRaw(name, 0, name.length);
        w.writeByte((byte) 0);           // no trailing data
        // The row values follow in column order: the AMOUNT bytes are the ones NumberEncoderTest
        // expects for 123.45, then 7 DATE bytes for HIRED, then the UTF-8 text for NAME.
        w.writeBytes(b(0xC2, 2, 24, 46), 0, 4);
        w.writeBytes(b(120, 124, 3, 15, 14, 46, 31), 0, 7);
        w.writeBytes(text, 0, text.length);
        w.endPacket();

        // The bytes finished by endPacket are replayed as the input of a fresh NetSession.
        conn.context.socket = new StreamSocket(new ByteArrayInputStream(wire.toByteArray()), null);
        final ColumnListResponse describe = new ColumnListResponse(conn);
        NetSession in = new NetSession(conn.context);
        in.receive();
        PacketReader r = in.getReader();
        describe.readColumns(r);
        // Each column is prepared with updateCacheMode before RowDataMessage decodes the row into
        // its datum.
        for (ColumnDescriptor c : describe.getColumns()) {
            c.updateCacheMode(false, 800000000L);
        }
        // Reads from the same PacketReader where readColumns stopped, so the describe must be
        // consumed in full first.
        new RowDataMessage(conn, describe.getColumns(), null).read(r);

        ColumnDescriptor a = describe.getColumns()[0];
        assertEquals("AMOUNT", a.name);
        assertEquals(Types.DECIMAL, a.getSqlType());
        assertEquals(10, a.getPrecision());
        assertEquals(2, a.getScale());
        // The display width is expected to be 12, two more than the precision of 10.
        assertEquals(12, a.displayWidth);
        assertEquals(ResultSetMetaData.columnNullable, a.nullable);
        // With form 1 and character set id 0 in the description, the column reports UTF-8.
        assertEquals("UTF-8", a.getCharsetName());
        assertEquals(new BigDecimal("123.45"), a.datum.getBigDecimal(new Binder()));

        ColumnDescriptor h = describe.getColumns()[1];
        assertEquals("HIRED", h.name);
        assertEquals(Types.DATE, h.getSqlType());
        // The nullable byte 0 maps to columnNoNulls, and 1 (used for AMOUNT) to columnNullable.
        assertEquals(ResultSetMetaData.columnNoNulls, h.nullable);
        assertEquals(Timestamp.valueOf("2024-03-15 13:45:30"), h.datum.getTimestamp(new Binder()));

        ColumnDescriptor n = describe.getColumns()[2];
        assertEquals(Types.VARCHAR, n.getSqlType());
        // Type 1 reports as VARCHAR with the type name varchar2.
        assertEquals("varchar2", n.dataTypeName);
        // The last character takes two UTF-8 bytes, so the 4 value bytes must decode back to 3
        // characters.
        assertEquals("Zo\u00eb", n.datum.getString(-1, new Binder()));
    }
}
