/*
 * Exercises NetSession's packet layer over in-memory streams wrapped in StreamSocket. roundTrip
 * writes one data message through a sending session's PacketWriter and reads it back field by
 * field through a receiving session's PacketReader. The small SDU forces the message across
 * several packets, and the round trip runs once with and once without compact chunk lengths. The
 * commit test checks the exact bytes a call puts on the wire, and that execute returns the error
 * code of a scripted status reply.
 */
package com.dalretec.jdbc.oracle.net8;

import com.dalretec.jdbc.oracle.OracleImplConnection;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.sql.SQLException;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

public class PacketRoundTripTest {

    private static byte[] bytes(int n) {
        byte[] b = new byte[n];
        for (int i = 0; i < n; i++) {
            b[i] = (byte) (i * 7);
        }
        return b;
    }

    /**
     * Each session sits on its own bare connection. sduSize 512 makes the 3000-byte payload span
     * several packets, and both ends of a round trip get the same compact flag.
     */
    private static NetSession session(java.io.InputStream in, java.io.OutputStream out, boolean compact) {
        OracleImplConnection c = new OracleImplConnection();
        c.context.socket = new StreamSocket(in, out);
        NetSession s = new NetSession(c.context);
        s.sduSize = 512;
        s.compactChunkLengths = compact;
        return s;
    }

    private void roundTrip(boolean compact) throws Exception {
        final byte[] big = bytes(3000);
        PipedOutputStream pout = new PipedOutputStream();
        // The 64 KiB pipe buffer has to hold every packet, because this one thread writes the
        // whole message before it reads any of it; with a smaller buffer the write would block.
        PipedInputStream pin = new PipedInputStream(pout, 1 << 16);
        NetSession sender = session(null, pout, compact);
        NetSession receiver = session(pin, null, compact);

        PacketWriter w = sender.getWriter();
        w.setPacketType(6);
        // Two data-flag bytes, zero here, come before the message, as in the commit bytes below;
        // the reader's first readByte already returns the byte after them.
        w.writeUInt16(0);
        w.writeByte((byte) 3);
        // Each writeInt is read back with readCompactInt, and 4000000000, beyond int range,
        // exercises the long form.
        w.writeInt(0);
        w.writeInt(200);
        w.writeInt(70000);
        w.writeLong(4000000000L);
        w.writeShort((short) 300);
        w.writeBytes(new byte[]{1, 2, 3}, 0, 3);
        w.writeBytes(big, 0, big.length);
        w.writeByte((byte) 9);
        w.endPacket();

        // receive() is called once, yet the reads below cross packet boundaries, so the reader has
        // to pull the later packets in as it goes.
        receiver.receive();
        PacketReader r = receiver.getReader();
        assertEquals(6, r.getPacketType());
        assertEquals((byte) 3, r.readByte());
        assertEquals(0, r.readCompactInt());
        assertEquals(200, r.readCompactInt());
        assertEquals(70000, r.readCompactInt());
        assertEquals(4000000000L, r.readCompactLong());
        assertEquals((short) 300, r.readShort());
        assertArrayEquals(new byte[]{1, 2, 3}, r.readBytesChunk(3));
        byte[] into = new byte[4000];
        // The buffer is larger than the data, so the returned count, 3000, is what marks the end
        // of the range.
        assertEquals(big.length, r.readLengthPrefixedRange(into, 0, into.length));
        assertArrayEquals(big, java.util.Arrays.copyOf(into, big.length));
        assertEquals((byte) 9, r.readByte());
    }

    @Test
    public void dataMessageOverSeveralPacketsReadsBack() throws Exception {
        roundTrip(false);
    }

    @Test
    public void compactChunkLengthsReadBack() throws Exception {
        roundTrip(true);
    }

    @Test
    public void commitGoesOutAsFunction14AndItsStatusIsRead() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        NetSession s = session(null, out, false);
        // EmptyMessage carries nothing but the call header, which the expected bytes show as
        // function 14 with sequence 1.
        s.append(new EmptyMessage());
        s.flush();
        // two-byte length 13, type 6 (DATA), data flags 0, then TTC call: type 3, function 14,
        // sequence 1
        assertArrayEquals(new byte[]{0, 13, 0, 0, 6, 0, 0, 0, 0, 0, 3, 14, 1}, out.toByteArray());

        // The reply: a status part (4) with error 942 and its message.
        byte[] text = "ORA-00942: table or view does not exist".getBytes("UTF-8");
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        NetSession server = session(null, reply, false);
        PacketWriter w = server.getWriter();
        w.setPacketType(6);
        w.writeUInt16(0);
        w.writeByte((byte) 4);
        w.writeInt(1);                      // sequence
        w.writeInt(942);                    // error code
        w.writeZeros(4);                    // flags, row count, column count
        w.writeZeros(2);                    // key type and flags
        w.writeZeros(2);                    // parse state and flags
        w.writeZeros(2);                    // cursor type, function code
        w.writeZeros(5);                    // row id parts
        w.writeZeros(1);                    // batch count
        w.writeZeros(2);                    // transaction and result flags
        w.writeZeros(1);                    // warnings
        // The message length comes before the optional-block count and the text itself.
        w.writeInt(text.length);
        w.writeZeros(4);                    // no optional blocks
        w.writeBytes(text, 0, text.length);
        w.endPacket();

        com.dalretec.jdbc.oracle.OracleImplConnection conn = new com.dalretec.jdbc.oracle.OracleImplConnection();
        // A fresh connection reads the scripted reply bytes, and execute must return the error
        // code taken from the status.
        conn.context.socket = new StreamSocket(new java.io.ByteArrayInputStream(reply.toByteArray()), null);
        conn.netSession = new NetSession(conn.context);
        conn.netSession.sduSize = 512;
        StatusMessage status = new StatusMessage(conn);
        assertEquals(942, conn.execute(new EmptyMessage(), status));
        assertEquals("ORA-00942: table or view does not exist", status.message);
        assertEquals("42S02", status.getSqlState());
    }
}
