package com.dalretec.jdbc.oracle;

import com.dalretec.jdbc.oracle.net8.NetSession;
import com.dalretec.jdbc.oracle.net8.PacketWriter;
import com.dalretec.jdbc.oracle.net8.StreamSocket;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.sql.ResultSet;

/**
 * Builds the reply a 9.2 server gives a fetch (describe, row header, rows, status) and opens a
 * cursor of a new connection that reads it, for tests without a server.
 */
final class CursorReply {
    final OracleImplConnection conn = new OracleImplConnection();
    final ByteArrayOutputStream wire = new ByteArrayOutputStream();
    final PacketWriter w;

    /** Starts the reply with a describe of columnCount columns (none for 0); add them with column. */
    CursorReply(int columnCount) throws Exception {
        conn.serverVersion = 902000000L;
        conn.context.socket = new StreamSocket(null, wire);
        w = new NetSession(conn.context).getWriter();
        w.setPacketType(6);
        w.writeUInt16(0);
        // With no columns, nothing describes the reply; the row header or status follows directly.
        if (columnCount == 0) {
            return;
        }
        // A part code and two zero ints come before the column count here, unlike
        // ColumnDescribeTest, whose readColumns starts at the count.
        w.writeByte((byte) 16);
        w.writeInt(0);
        w.writeInt(0);
        w.writeShort((short) columnCount);
        w.writeByte((byte) 0);
    }

    /** One column description (see ColumnDescribeTest). */
    void column(int type, int precision, int scale, int maxLength, String name) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(type);
        out.write(0);
        out.write(precision);
        // Only type 2 gets the length byte before its scale. Pass only types whose scale otherwise
        // goes as a single byte.
        if (type == 2) {
            out.write(1);
        }
        out.write(scale);
        out.write(1);
        out.write(maxLength);
        // The same fields ColumnDescribeTest writes one by one, with nullable fixed at 1 and the
        // name's compact length marker last.
        out.write(new byte[]{0, 0, 0, 0, 0, 1, 0, 1, 0, 1});
        out.write(name.length());
        out.write(name.length());
        // The length bytes above count characters, so names must be ASCII.
        out.write(name.getBytes());
        out.write(new byte[]{0, 0});
        byte[] bytes = out.toByteArray();
        w.writeRaw(bytes, 0, bytes.length);
    }

    /** Ends the describe and sends the row header (no bitmap). */
    void header() throws Exception {
        w.writeInt(0);
        w.writeByte((byte) 6);
        w.writeByte((byte) 0);
        for (int i = 0; i < 6; i++) {
            w.writeShort((short) 0);
        }
    }

    /** One row of values as their wire bytes; a 9.2 server sends a short after each value. */
    void row(byte[]... values) throws Exception {
        // Part 7 starts a row. Its values follow in column order, one for each described column.
        w.writeByte((byte) 7);
        for (byte[] v : values) {
            w.writeBytes(v, 0, v.length);
            w.writeShort((short) 0);
        }
    }

    /** The status that ends the reply: error code, cursor id, error text. */
    void status(int errorCode, int cursorId, String text) throws Exception {
        // The field order must match what the cursor reads. Only error code, cursor id and text
        // vary; every other field is zero.
        w.writeByte((byte) 4);
        w.writeInt(1);
        w.writeInt(errorCode);
        w.writeShort((short) 0);
        w.writeShort((short) 0);
        w.writeShort((short) cursorId);
        w.writeShort((short) 0);
        w.writeByte((byte) 0);
        w.writeByte((byte) 0);
        w.writeShort((short) 0);
        w.writeShort((short) 0);
        w.writeByte((byte) 0);
        w.writeByte((byte) 0);
        w.writeLong(0);
        w.writeShort((short) 0);
        w.writeByte((byte) 0);
        w.writeLong(0);
        w.writeShort((short) 0);
        w.writeInt(0);
        w.writeByte((byte) 0);
        w.writeByte((byte) 0);
        w.writeShort((short) 0);
        w.writeInt(0);
        w.writeInt(0);
        w.writeShort((short) 0);
        w.writeByte((byte) 0);
        w.writeShort((short) 0);
        byte[] t = text.getBytes("UTF-8");
        w.writeBytes(t, 0, t.length);
        // The whole reply is one packet, so status has to be the last call before open.
        w.endPacket();
    }

    /** A cursor on server cursor cursorId that reads the reply; its requests go to sent. */
    OracleCursor open(int cursorId, OutputStream sent) {
        // Snapshots the wire bytes as they stand now, so calling open before status cuts the reply
        // short.
        conn.context.socket = new StreamSocket(new ByteArrayInputStream(wire.toByteArray()), sent);
        // A new session, so it reads from the socket just set.
        conn.netSession = new NetSession(conn.context);
        OracleCursor cursor = new OracleCursor(new OracleImplStatement(conn, ResultSet.TYPE_FORWARD_ONLY));
        // Cast to short as status writes it, so ids above 32767 wrap.
        cursor.cursorId = (short) cursorId;
        return cursor;
    }

    static byte[] text(String s) throws Exception {
        return s.getBytes("UTF-8");
    }
}
