package com.dalretec.jdbc.oracle.net8;

import com.dalretec.jdbc.oraclebase.OracleConnection;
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

    private static NetSession session(java.io.InputStream in, java.io.OutputStream out, boolean compact) {
        OracleConnection c = new OracleConnection();
        c.context.socket = new StreamSocket(in, out);
        NetSession s = new NetSession(c.context);
        s.sduSize = 512;
        s.compactChunkLengths = compact;
        return s;
    }

    private void roundTrip(boolean compact) throws Exception {
        final byte[] big = bytes(3000);
        PipedOutputStream pout = new PipedOutputStream();
        PipedInputStream pin = new PipedInputStream(pout, 1 << 16);
        NetSession sender = session(null, pout, compact);
        NetSession receiver = session(pin, null, compact);

        sender.send(new NetMessage() {
            public void read(PacketReader r) {
            }

            public void write(PacketWriter w) throws SQLException {
                w.writeByte((byte) 3);
                w.writeInt(0);
                w.writeInt(200);
                w.writeInt(70000);
                w.writeLong(4000000000L);
                w.writeShort((short) 300);
                w.writeBytes(new byte[]{1, 2, 3}, 0, 3);
                w.writeBytes(big, 0, big.length);
                w.writeByte((byte) 9);
            }
        });

        final Object[] got = new Object[9];
        receiver.receive(new NetMessage() {
            public void read(PacketReader r) throws SQLException {
                got[0] = r.readByte();
                got[1] = r.readCompactInt();
                got[2] = r.readCompactInt();
                got[3] = r.readCompactInt();
                got[4] = r.readCompactLong();
                got[5] = r.readShort();
                got[6] = r.readBytesChunk(3);
                byte[] into = new byte[4000];
                int n = r.readLengthPrefixedRange(into, 0, into.length);
                byte[] back = new byte[n];
                System.arraycopy(into, 0, back, 0, n);
                got[7] = back;
                got[8] = r.readByte();
            }

            public void write(PacketWriter w) {
            }
        });
        assertEquals(6, receiver.getReader().getPacketType());
        assertEquals((byte) 3, got[0]);
        assertEquals(0, got[1]);
        assertEquals(200, got[2]);
        assertEquals(70000, got[3]);
        assertEquals(4000000000L, got[4]);
        assertEquals((short) 300, got[5]);
        assertArrayEquals(new byte[]{1, 2, 3}, (byte[]) got[6]);
        assertArrayEquals(big, (byte[]) got[7]);
        assertEquals((byte) 9, got[8]);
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
    public void packetHeaderCarriesLengthAndDataType() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        NetSession s = session(null, out, false);
        s.send(new NetMessage() {
            public void read(PacketReader r) {
            }

            public void write(PacketWriter w) throws SQLException {
                w.writeByte((byte) 0x11);
            }
        });
        // two-byte length 11, type 6 (DATA), data flags 0, one body byte
        assertArrayEquals(new byte[]{0, 11, 0, 0, 6, 0, 0, 0, 0, 0, 0x11}, out.toByteArray());
    }
}
