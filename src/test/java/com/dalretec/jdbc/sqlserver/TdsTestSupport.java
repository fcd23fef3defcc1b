/*
 * Fakes the server side of a SQL Server connection for tests. The constructor wires a
 * BaseConnection, a CollationCodec and a SQLServerImplConnection together. response() then cuts a
 * given payload into TDS response packets with packets() and hands them to a TdsSession, through a
 * socket whose only working method is getInputStream. The static helpers build the byte arrays for
 * such payloads.
 */
package com.dalretec.jdbc.sqlserver;

import com.dalretec.jdbc.mysqlbase.BaseConnection;
import com.dalretec.jdbc.mysqlbase.MessageHolder;
import com.dalretec.jdbc.sqlserver.tds.CollationCodec;
import com.dalretec.jdbc.sqlserver.tds.TdsMessage;
import com.dalretec.sqlserverutil.Collation;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.Socket;

/**
 * A SQL Server connection without a server: the response bytes a test gives are cut into TDS
 * packets and read by a TdsSession through a socket whose input stream they are.
 */
final class TdsTestSupport
{
    final BaseConnection connection = new BaseConnection();
    final CollationCodec codec;
    final SQLServerImplConnection impl;

    TdsTestSupport()
    {
        // Set first, because the codec takes this holder in its constructor.
        connection.exceptions = new MessageHolder("SQLServer");
        codec = new CollationCodec(connection.exceptions);
        impl = new SQLServerImplConnection(connection, codec);
    }

    /** payload cut into response packets of at most packetSize bytes, the last with status 0x01. */
    static byte[] packets(byte[] payload, int packetSize)
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Each packet has an 8-byte header, so room is what is left for payload. Packet ids start
        // at 1.
        int room = packetSize - 8, id = 1;
        int off = 0;
        // A do-while, so an empty payload still yields one header-only packet marked last. With
        // 100 bytes and packetSize 64, room is 56: the packets carry 56 and 44 bytes, their
        // lengths are 64 and 52, and only the second has status 0x01.
        do {
            int n = Math.min(room, payload.length - off);
            boolean last = off + n == payload.length;
            out.write(0x04);
            out.write(last ? 0x01 : 0x00);
            // The length includes the header and goes high byte first. write keeps only the low
            // eight bits of each value.
            out.write((n + 8) >> 8);
            out.write(n + 8);
            out.write(0);
            out.write(0);
            // The id is written through the same low-byte cut, so it wraps after 255.
            out.write(id++);
            out.write(0);
            out.write(payload, off, n);
            off += n;
        } while (off < payload.length);
        return out.toByteArray();
    }

    /** A message whose session reads payload, sent in packets of packetSize bytes. */
    TdsMessage response(byte[] payload, int packetSize) throws Exception
    {
        final InputStream in = new ByteArrayInputStream(packets(payload, packetSize));
        // The socket is never connected; the session only reads the overridden stream.
        Socket socket = new Socket() {
            public InputStream getInputStream()
            {
                return in;
            }
        };
        // Matches the size the payload was cut to.
        codec.packetSize = packetSize;
        TdsSession session = new TdsSession(codec, socket, packetSize, codec.charCodec);
        // Called here so the caller can read at once.
        session.prepareRead();
        // send does nothing because no server listens.
        return new TdsMessage(codec, session, null, 4) {
            public void send(TdsRequestOptions options)
            {
            }
        };
    }

    static byte[] bytes(int... values)
    {
        // Values are cut to their low byte, so 0xFF gives -1.
        byte[] b = new byte[values.length];
        for (int i = 0; i < values.length; i++)
            b[i] = (byte) values[i];
        return b;
    }

    static byte[] concat(byte[]... parts)
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts)
            out.write(p, 0, p.length);
        return out.toByteArray();
    }

    static byte[] le(long value, int width)
    {
        // Little-endian: le(0x1234, 2) gives {0x34, 0x12}. Bytes above width are dropped.
        byte[] b = new byte[width];
        for (int i = 0; i < width; i++)
            b[i] = (byte) (value >> (8 * i));
        return b;
    }

    static byte[] text(String s, String charset) throws Exception
    {
        // An unknown charset name throws UnsupportedEncodingException.
        return s.getBytes(charset);
    }

    static Collation latin1()
    {
        return new Collation("windows-1252");
    }
}
