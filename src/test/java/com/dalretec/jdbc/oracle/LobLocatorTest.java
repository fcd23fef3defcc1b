/*
 * Tests that LOB column values fetch their content from the server through their locators without
 * a real server. Each reply is built with a PacketWriter into a buffer and queued in Replies,
 * which hands the replies to the driver one after another as its socket input. For the BLOB, a
 * reply to the length call is queued before the reply to the read call, and the sent bytes are
 * then scanned for the two function-96 calls. The CLOB test queues the same two replies around a
 * character locator and checks that the text decodes correctly.
 */
package com.dalretec.jdbc.oracle;

import com.dalretec.jdbc.oracle.net8.NetInputReader;
import com.dalretec.jdbc.oracle.net8.NetSession;
import com.dalretec.jdbc.oracle.net8.PacketWriter;
import com.dalretec.jdbc.oracle.net8.StreamSocket;
import com.dalretec.jdbc.oraclebase.Binder;
import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

/** LOB column values read their content through their locators with LOB operations (function 96). */
public class LobLocatorTest {

    /**
     * Opaque locator bytes: they are given to writeValue as the column value and written back in
     * each reply's return data.
     */
    private static final byte[] LOCATOR = {0, 20, 0, 1, 2, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 7, 0, 0, 0, 9};
    private static final byte[] CONTENT = {10, 20, 30, 40, 50, 60, 70};

    /** Hands out one reply at a time, as a server answers one call at a time. */
    private static class Replies extends java.io.InputStream {
        /**
         * Each queued reply is its own stream, so a single read never runs from one reply into the
         * next.
         */
        private final java.util.ArrayDeque<ByteArrayInputStream> replies = new java.util.ArrayDeque<ByteArrayInputStream>();

        /**
         * Snapshots what has been written so far and clears the buffer, so the next reply built
         * with the same PacketWriter starts empty.
         */
        void add(ByteArrayOutputStream reply) {
            replies.add(new ByteArrayInputStream(reply.toByteArray()));
            reply.reset();
        }

        public int read() {
            byte[] b = new byte[1];
            // Masking with 255 makes bytes above 127 come back as 128 to 255, so only the end of
            // input gives -1.
            return read(b, 0, 1) < 0 ? -1 : b[0] & 255;
        }

        public int read(byte[] b, int off, int len) {
            // Drops used-up replies; a read returns -1 only once all of them are used up, and
            // otherwise reads from the next reply.
            while (!replies.isEmpty() && replies.peek().available() == 0) {
                replies.remove();
            }
            return replies.isEmpty() ? -1 : replies.peek().read(b, off, len);
        }
    }

    /** The status that ends a reply: no error. */
    private static void status(PacketWriter w) throws Exception {
        w.writeByte((byte) 4);
        w.writeInt(1);
        w.writeInt(0);
        w.writeZeros(15);
        w.writeInt(0);
        w.writeZeros(2);
    }

    /** The operation's return data: the locator back, the data form of a read, then the amount. */
    private static void returned(PacketWriter w, int form, long amount) throws Exception {
        w.writeByte((byte) 8);
        w.writeRaw(LOCATOR, 0, LOCATOR.length);
        // The form short appears only in a read's reply (form 2 below); the length reply passes 0
        // and leaves it out.
        if (form != 0) {
            w.writeShort((short) form);
        }
        w.writeLong(amount);
    }

    @Test
    public void bytesComeThroughLengthAndReadCalls() throws Exception {
        OracleImplConnection conn = new OracleImplConnection();
        ByteArrayOutputStream replies = new ByteArrayOutputStream();
        conn.context.socket = new StreamSocket(null, replies);
        PacketWriter w = new NetSession(conn.context).getWriter();
        Replies server = new Replies();
        // reply to the length call (operation 1)
        w.setPacketType(6);
        w.writeUInt16(0);
        // The amount 7, CONTENT.length, is the LOB length reported to the driver.
        returned(w, 0, CONTENT.length);
        status(w);
        w.endPacket();
        server.add(replies);
        // reply to the read call (operation 2): the data (part 14), then the return data
        w.setPacketType(6);
        w.writeUInt16(0);
        w.writeByte((byte) 14);
        w.writeBytes(CONTENT, 0, CONTENT.length);
        returned(w, 2, CONTENT.length);
        status(w);
        w.endPacket();
        server.add(replies);

        ByteArrayOutputStream sent = new ByteArrayOutputStream();
        conn.context.socket = new StreamSocket(server, sent);
        conn.netSession = new NetSession(conn.context);
        // Set by hand, since no connect or handshake runs in this test to set it.
        conn.netSession.sduSize = 512;

        // Type code 113 must give an OracleLob2; the cast fails if that mapping changes.
        OracleLob2 blob = (OracleLob2) conn.createValue(113, null, 0);
        // The locator bytes stand as the column value, as they would arrive in a row.
        blob.writeValue(new NetInputReader(new ByteArrayInputStream(LOCATOR)), LOCATOR.length);
        // All of CONTENT has to come back through the two queued replies.
        assertArrayEquals(CONTENT, blob.getBytes(-1, null, new Binder()));
        // both calls went out, each as a LOB operation of function 96
        byte[] out = sent.toByteArray();
        int calls = 0;
        // Scans every adjacent pair of sent bytes for 3 followed by 96; i + 1 < out.length keeps
        // the second index in range.
        for (int i = 0; i + 1 < out.length; i++) {
            if (out[i] == 3 && out[i + 1] == 96) {
                calls++;
            }
        }
        assertEquals(2, calls);
    }

    @Test
    public void clobTextComesInTheLocatorsCharacterSet() throws Exception {
        String text = "Gr\u00fc\u00dfe, \u4e16\u754c";
        byte[] utf8 = text.getBytes("UTF-8");
        // a character locator (kind 4) whose character set, at bytes 20-21, is the database's (873)
        byte[] locator = new byte[40];
        locator[7] = 1;
        locator[20] = 0x03;
        locator[21] = 0x69;

        OracleImplConnection conn = new OracleImplConnection();
        ByteArrayOutputStream replies = new ByteArrayOutputStream();
        conn.context.socket = new StreamSocket(null, replies);
        PacketWriter w = new NetSession(conn.context).getWriter();
        Replies server = new Replies();
        w.setPacketType(6);
        w.writeUInt16(0);
        w.writeByte((byte) 8);
        w.writeRaw(locator, 0, locator.length);
        // The amount is text.length(), 9 characters, not the 15 UTF-8 bytes.
        w.writeLong(text.length());
        status(w);
        w.endPacket();
        server.add(replies);
        w.setPacketType(6);
        w.writeUInt16(0);
        // Unlike the BLOB read reply, this one writes the return data inline, with no form short
        // after the locator.
        w.writeByte((byte) 14);
        w.writeBytes(utf8, 0, utf8.length);
        w.writeByte((byte) 8);
        w.writeRaw(locator, 0, locator.length);
        w.writeLong(text.length());
        status(w);
        w.endPacket();
        server.add(replies);
        // The sent requests go to a throwaway buffer; this test checks only the decoded text.
        conn.context.socket = new StreamSocket(server, new ByteArrayOutputStream());
        conn.netSession = new NetSession(conn.context);
        conn.netSession.sduSize = 512;

        // Type code 112 with an AttributeDescriptor gives a ClobColumnValue, where the BLOB test
        // passes null.
        ClobColumnValue clob = (ClobColumnValue) conn.createValue(112, new AttributeDescriptor(), 0);
        clob.writeValue(new NetInputReader(new ByteArrayInputStream(locator)), locator.length);
        // The 15 content bytes must decode back to the 9-character text, which holds only when
        // they are read as UTF-8.
        assertEquals(text, clob.getString(-1, new Binder()));
    }
}
