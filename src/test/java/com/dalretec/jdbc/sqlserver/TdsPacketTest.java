/*
 * Writes a request with TdsEventSink on one end of a loopback socket pair and reads it back with
 * TdsSession on the other end. Packet splitting and header bytes are thus checked against the
 * reader rather than against a server. Each test gets a fresh connected pair from connect() and
 * gives it up in close().
 */
package com.dalretec.jdbc.sqlserver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.dalretec.jdbc.sqlserver.tds.AttentionRequest;
import com.dalretec.mysqlutil.LocalizedException;
import com.dalretec.sqlserverutil.Collation;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Request packets written by TdsEventSink on one end of a loopback connection, read on the other.
 */
public class TdsPacketTest
{
    Socket client;
    Socket server;

    @Before
    public void connect() throws Exception
    {
        // Port 0 takes any free port. Closing the listener afterwards leaves the accepted
        // connection open.
        try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            client = new Socket(InetAddress.getLoopbackAddress(), listener.getLocalPort());
            server = listener.accept();
        }
    }

    @After
    public void close() throws Exception
    {
        client.close();
        server.close();
    }

    @Test
    public void sqlBatchSplitAcrossPacketsReadsBack() throws Exception
    {
        String sql = "SELECT N'Grüße' AS greeting, 1234567 AS number FROM sys.objects WHERE name LIKE N'%é%' ORDER BY name";
        TdsEventSink sink = new TdsEventSink(client, Collation.UCS2, false, false);
        // 64-byte packets make the text span several packets.
        sink.setPacketSize(64, false);
        sink.setTdsVersion(3);
        sink.packetType = 1;
        sink.writeByte(0);              // an odd byte, so characters of the text straddle the packets
        sink.writeNVarcharRaw(sql);
        sink.flushPacket();

        TdsTestSupport s = new TdsTestSupport();
        // The reader is given the same packet size of 64 that the sink writes.
        s.codec.packetSize = 64;
        TdsSession session = new TdsSession(s.codec, server, 64, Collation.UCS2);
        session.prepareRead();
        // The sink puts a 22-byte ALL_HEADERS block before the payload. After its 4-byte length is
        // read, the other 18 bytes are skipped, so the next byte is the zero written before the
        // text.
        assertEquals("ALL_HEADERS length", 22, session.readIntLE());
        session.skipBytes(18);
        assertEquals(0, session.readUnsignedByte());
        // UCS2 takes two bytes per character, so the byte count of the text is twice its length.
        assertEquals(sql, session.readString(sql.length() * 2));
        try {
            // A strict read after the last byte must throw. This shows that the final packet ended
            // the message and that nothing more was sent.
            session.readByteStrict();
            fail("read past the end of the message");
        } catch (LocalizedException endOfMessage) {
            // the message ends with the last packet
        }
    }

    @Test
    public void attentionIsOneEightBytePacketOfType6() throws Exception
    {
        TdsTestSupport s = new TdsTestSupport();
        TdsEventSink sink = new TdsEventSink(client, Collation.UCS2, false, false);
        TdsSession session = new TdsSession(s.codec, client, 4096, Collation.UCS2);
        new AttentionRequest(s.codec, session, sink).send(new TdsRequestOptions());
        // Shutting the output lets readAllBytes return at end of stream.
        client.shutdownOutput();

        InputStream in = server.getInputStream();
        byte[] all = in.readAllBytes();
        // The bytes follow the header layout of TdsTestSupport.packets: type 6, status 1 (last),
        // length 8 high byte first, two zero bytes, packet id 1, then a zero. There is no payload.
        assertArrayEquals(TdsTestSupport.bytes(6, 1, 0, 8, 0, 0, 1, 0), all);
    }
}
