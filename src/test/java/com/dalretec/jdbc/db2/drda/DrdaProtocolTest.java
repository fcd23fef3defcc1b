/*
 * Tests the driver's DRDA layer over a loopback socket whose server end the test drives directly.
 * Setup opens a listening socket on a free port and builds a DrdaContext that connects to it. It
 * then accepts that connection and keeps the peer's streams, so each test can read the bytes the
 * client wrote and write reply bytes back. Static helpers build DDM objects and reply DSSs and
 * take request DSSs apart. The tests cover DSS framing, a reply split across reads, the connect
 * exchange, an SQLCA error and decoded query rows.
 */
package com.dalretec.jdbc.db2.drda;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dalretec.jdbc.db2.DB2ImplConnection;
import com.dalretec.jdbc.db2base.DataValue;
import com.dalretec.jdbc.mysqlbase.BaseEscapeTranslator;
import com.dalretec.jdbc.mysqlbase.StatementBase;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The DRDA layer over a socket whose other end the test plays: DSS framing written and read back,
 * the connect requests the security manager writes, and replies read from their bytes.
 */
public class DrdaProtocolTest
{
    /** A DB2 connection that leaves its connect path out: the test plays the server's side. */
    static class Connection extends DB2ImplConnection
    {
        public void open(Properties properties) {}
        public StatementBase createStatement() { return null; }
        public BaseEscapeTranslator getEscapeTranslator() { return null; }
        public void close() {}
        public boolean isClosed() { return false; }
        public boolean ignoresMoreResults() { return false; }
        public String getDatabaseProductName() { return "DB2"; }
    }

    /**
     * Listens on a free loopback port; the context built in setup connects to it.
     */
    ServerSocket server;
    /**
     * Server end of the client's connection; every byte a test writes here is what the client
     * reads as a reply.
     */
    Socket peer;
    /**
     * Wraps the peer's input so requests can be read with readFully and readUnsignedShort; no read
     * timeout is set on this side.
     */
    DataInputStream fromClient;
    OutputStream toClient;
    Connection conn;
    DrdaContext context;
    DrdaOutputStream out;

    @Before
    public void connect() throws Exception
    {
        server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        conn = new Connection();
        conn.properties.setProperty("encryptionMethod", "noEncryption");
        conn.properties.setProperty("Password", "secret");
        conn.databaseName = "DB2T";
        conn.userName = "app";
        conn.authorizationId = "";
        context = new DrdaContext(conn, "127.0.0.1", Integer.toString(server.getLocalPort()), conn.errors);
        // Accept runs after the context is built, so it returns the connection already queued in
        // the backlog instead of blocking.
        peer = server.accept();
        // Ten seconds bounds every client read, so a missing reply fails the test instead of
        // hanging it.
        context.getSocket().setSoTimeout(10000);
        fromClient = new DataInputStream(peer.getInputStream());
        toClient = peer.getOutputStream();
        // Both init calls must come before the writer is built, because the writer takes
        // context.ebcdicConverter.
        context.initCcsid(-1);
        context.initConverters();
        // Stored on the connection so the request objects the tests build from conn use this
        // context and writer.
        conn.drda = context;
        out = conn.writer = new DrdaOutputStream(context, context.ebcdicConverter);
    }

    @After
    public void disconnect() throws IOException
    {
        context.getSocket().close();
        peer.close();
        server.close();
    }

    /**
     * Keeps the low 8 bits of each int, so bytes can be written as 0xD0 instead of (byte) 0xD0;
     * 0xFF becomes -1.
     */
    static byte[] bytes(int... values)
    {
        byte[] b = new byte[values.length];
        for (int i = 0; i < values.length; i++)
            b[i] = (byte) values[i];
        return b;
    }

    static byte[] ebcdic(String s) throws Exception
    {
        // Encodes in code page 500 to build the EBCDIC bytes a request or reply is expected to
        // carry.
        return s.getBytes("Cp500");
    }

    /** Reads n bytes the client sent. */
    byte[] receive(int n) throws IOException
    {
        byte[] b = new byte[n];
        fromClient.readFully(b);
        return b;
    }

    /** Reads one DSS of at most 32767 bytes the client sent. */
    byte[] receiveDss() throws IOException
    {
        // The length counts its own two bytes, so only length - 2 bytes remain; putting it back at
        // the front keeps DSS offsets such as the format byte at index 3.
        int length = fromClient.readUnsignedShort();
        byte[] b = new byte[length];
        b[0] = (byte) (length >> 8);
        b[1] = (byte) length;
        fromClient.readFully(b, 2, length - 2);
        return b;
    }


    /** Reads the DSSs of one request chain the client sent (each chained one has 0x40 set). */
    List<byte[]> receiveChain() throws IOException
    {
        List<byte[]> chain = new ArrayList<byte[]>();
        byte[] dss;
        do {
            dss = receiveDss();
            chain.add(dss);
        } while ((dss[3] & 0x40) != 0);
        return chain;
    }

    /** A DDM object: 2-byte length, 2-byte code point, then its parts. */
    static byte[] ddm(int codePoint, byte[]... parts)
    {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (byte[] part : parts)
            b.write(part, 0, part.length);
        byte[] body = b.toByteArray();
        // The length counts the 4-byte header plus the parts, as two bytes: ddm(0x11A2,
        // bytes(0x00, 0x03)) gives 00 06 11 A2 00 03.
        byte[] d = new byte[4 + body.length];
        d[0] = (byte) (d.length >> 8);
        d[1] = (byte) d.length;
        d[2] = (byte) (codePoint >> 8);
        d[3] = (byte) codePoint;
        System.arraycopy(body, 0, d, 4, body.length);
        return d;
    }

    /** A reply DSS (format 2, chained when more follow) holding one DDM object. */
    static byte[] reply(boolean chained, int correlation, byte[] object)
    {
        // The 6-byte header is the length, 0xD0, the format byte and the correlation id; a 6-byte
        // object with correlation 1, unchained, starts 00 0C D0 02 00 01.
        byte[] d = new byte[6 + object.length];
        d[0] = (byte) (d.length >> 8);
        d[1] = (byte) d.length;
        d[2] = (byte) 0xD0;
        d[3] = (byte) (chained ? 0x42 : 0x02);
        d[4] = (byte) (correlation >> 8);
        d[5] = (byte) correlation;
        System.arraycopy(object, 0, d, 6, object.length);
        return d;
    }

    /** The parameters of the DDM command in a request DSS, by code point, in order. */
    static List<Object[]> params(byte[] dss, int command)
    {
        // Bytes 6-7 hold the DDM length and bytes 8-9 the command's code point; the second assert
        // requires the command to fill the rest of the DSS.
        assertEquals(command, ((dss[8] & 0xFF) << 8) | (dss[9] & 0xFF));
        assertEquals(dss.length - 6, ((dss[6] & 0xFF) << 8) | (dss[7] & 0xFF));
        List<Object[]> list = new ArrayList<Object[]>();
        // Parameters start at offset 10, after both headers; each step advances by the parameter's
        // own length field.
        for (int i = 10; i < dss.length; ) {
            int length = ((dss[i] & 0xFF) << 8) | (dss[i + 1] & 0xFF);
            int codePoint = ((dss[i + 2] & 0xFF) << 8) | (dss[i + 3] & 0xFF);
            list.add(new Object[] { codePoint, Arrays.copyOfRange(dss, i + 4, i + length) });
            i += length;
        }
        return list;
    }

    static void assertParam(Object[] param, int codePoint, byte[] value)
    {
        // codePoint is boxed to an Integer here and compared with the Integer params stored, so
        // the check is equals, not identity.
        assertEquals(codePoint, param[0]);
        assertArrayEquals(value, (byte[]) param[1]);
    }

    @Test
    public void dssFramingWrittenAndReadBack() throws Exception
    {
        // an EXCSAT with one parameter: DSS header, DDM header, then the parameter
        int dss = out.beginPacket((short) 1, (short) 0, 1);
        int command = out.beginLengthField((short) 0x1041);
        int param = out.beginLengthField((short) 0x116D);
        out.writeString("SRV");
        out.finishLengthField(param);
        out.finishLengthField(command);
        out.writeLengthPrefix(dss);
        out.flush();
        // DSS length 0x11 is 17: 6 header bytes plus the 11-byte command. The command's 11 is 4
        // plus the 7-byte parameter, which is 4 plus the 3 string bytes. Bytes 4-5 carry
        // correlation id 1.
        byte[] small = bytes(0x00, 0x11, 0xD0, 0x01, 0x00, 0x01, 0x00, 0x0B, 0x10, 0x41,
                0x00, 0x07, 0x11, 0x6D, 0xE2, 0xD9, 0xE5);
        assertArrayEquals(small, receive(small.length));

        // 40000 bytes of data: the DDM length takes the extended form (0x8008 and 4 bytes), and
        // the DSS is cut at 32767 bytes by a continuation header
        out.reset();
        // Multiplying by 7 gives bytes that vary with the offset, so a byte dropped or misplaced
        // around the continuation header shows up.
        byte[] data = new byte[40000];
        for (int i = 0; i < data.length; i++)
            data[i] = (byte) (i * 7);
        dss = out.beginPacket((short) 3, (short) 0, 2);
        command = out.beginLengthField((short) 0x146C);
        out.writeBytes(data);
        out.finishLengthField(command);
        out.writeLengthPrefix(dss);
        out.flush();
        // 6 DSS header bytes, 8 DDM header bytes (length, code point, 4-byte extended length), the
        // 40000 data bytes and one 2-byte continuation header: 40016 bytes.
        byte[] big = receive(6 + 8 + data.length + 2);
        // The first DSS's length field holds 0xFFFF instead of its size; 0x00009C40 is 40000, the
        // extended length.
        assertArrayEquals(bytes(0xFF, 0xFF, 0xD0, 0x03, 0x00, 0x02, 0x80, 0x08, 0x14, 0x6C, 0x00, 0x00, 0x9C, 0x40),
                java.util.Arrays.copyOf(big, 14));
        // the continuation header counts itself and the 7247 bytes after it
        assertEquals(7249, ((big[32767] & 0xFF) << 8) | (big[32768] & 0xFF));

        // the same bytes sent back are read as a reply: code point, length, then the data
        // across the continuation header
        ByteArrayOutputStream replies = new ByteArrayOutputStream();
        // 0x42 sets the chain bit on the small DSS so the reader goes on to the big one; the big
        // one stays unchained with format 0x03 and ends the chain.
        small[3] = 0x42;
        replies.write(small);
        big[3] = 0x03;
        replies.write(big);
        toClient.write(replies.toByteArray());
        toClient.flush();
        DrdaPacketReader reader = new DrdaPacketReader(context.ebcdicConverter, context);
        // Reads the first bytes from the socket before any header is parsed.
        reader.fillBufferAndSetState();
        // Each call returns the next object's code point and sets commandLength. The second call
        // reads the parameter nested inside the first command.
        assertEquals(0x1041, reader.readDssHeader());
        assertEquals(11, reader.commandLength);
        assertEquals(0x116D, reader.readDssHeader());
        assertEquals(7, reader.commandLength);
        assertEquals("SRV", reader.readStringOfLength(3));
        assertEquals(0x146C, reader.readDssHeader());
        // commandLength keeps the raw 0x8008, and the 4-byte length that follows it lands in
        // extraDataLength.
        assertEquals(0x8008, reader.commandLength);
        assertEquals(40000, reader.extraDataLength);
        byte[] back = new byte[data.length];
        // The 40000 bytes are read across the continuation header, which must be skipped for the
        // array to match.
        reader.readBytes(back, 0, back.length);
        assertArrayEquals(data, back);
    }

    @Test
    public void markerPeekedWhenTheFirstReadEndsInsideTheObjectHeader() throws Exception
    {
        // the first read holds the DSS header and one, then three bytes of the EXTDTA object's header
        byte[] extdta = reply(false, 1, ddm(0x146C, bytes(1, 2, 3)));
        // Only 7 and 9 are tried: 6 DSS header bytes plus 1, then 3, of the object's 4-byte
        // header. Each pass consumes its whole reply, so the next starts clean.
        for (int first = 7; first <= 9; first += 2) {
            toClient.write(extdta, 0, first);
            toClient.flush();
            DrdaPacketReader reader = new DrdaPacketReader(context.ebcdicConverter, context);
            // The buffer is filled while only part of the object header has arrived; the rest is
            // written afterwards, so the peek has to read more from the socket.
            reader.fillBufferAndSetState();
            toClient.write(extdta, first, extdta.length - first);
            toClient.flush();
            assertTrue(reader.peekSpecialMarker(true));
            assertEquals(0x146C, reader.readDssHeader());
            byte[] data = new byte[3];
            reader.readBytes(data, 0, 3);
            assertArrayEquals(bytes(1, 2, 3), data);
        }
    }

    @Test
    public void connectRequestsFieldByField() throws Exception
    {
        // Shared with the server thread and read only after join, which orders the thread's writes
        // before the asserts.
        final List<byte[]> sent = new ArrayList<byte[]>();
        final Exception[] failure = new Exception[1];
        // A thread plays the server because the client blocks reading each reply, so the test
        // thread cannot answer its own requests.
        Thread server = new Thread() {
            public void run()
            {
                try {
                    // The first chain is a single unchained DSS, answered by one unchained reply
                    // with correlation id 1.
                    sent.addAll(receiveChain());
                    toClient.write(reply(false, 1, ddm(0x1443,
                            ddm(0x1147, ebcdic("QDB2/LINUXX8664")),
                            ddm(0x1404, bytes(0x14, 0x03, 0x00, 0x07, 0x14, 0x40, 0x00, 0x09, 0x24, 0x07, 0x00, 0x07)))));
                    toClient.flush();
                    // The second chain holds three DSSs, so three replies follow with correlation
                    // ids 2, 3 and 4, all chained but the last.
                    sent.addAll(receiveChain());
                    ByteArrayOutputStream b = new ByteArrayOutputStream();
                    b.write(reply(true, 2, ddm(0x14AC, ddm(0x11A2, bytes(0x00, 0x03)))));
                    b.write(reply(true, 3, ddm(0x1219, ddm(0x1149, bytes(0x00, 0x00)), ddm(0x11A4, bytes(0x00)))));
                    b.write(reply(false, 4, ddm(0x2201, ddm(0x1149, bytes(0x00, 0x00)),
                            ddm(0x112E, ebcdic("DSN10015")), ddm(0x002F, ebcdic("QTDSQLASC")),
                            ddm(0x0035, ddm(0x119C, bytes(0x04, 0xB8)), ddm(0x119D, bytes(0x04, 0xB0)),
                                    ddm(0x119E, bytes(0x04, 0xB8))))));
                    toClient.write(b.toByteArray());
                    toClient.flush();
                } catch (Exception e) {
                    // An exception in this thread would not fail the test, so it is kept and
                    // asserted null after join.
                    failure[0] = e;
                }
            }
        };
        server.start();
        DrdaSecurityManager security = new DrdaSecurityManager(conn, context, new DrdaPacketReader(context.ebcdicConverter, context), out);
        security.setSecurityOption("ClearText", "encryptionMethod");
        // Between them, finishRequest and processReplies send both chains and read all four
        // replies, in the order the server thread expects.
        security.finishRequest();
        security.processReplies(conn.readContext);
        server.join(10000);
        assertNull(failure[0]);
        // No reply was turned into a pending error.
        assertNull(security.pendingError);

        // EXCSAT: the client's names and the manager levels it asks for
        assertEquals(4, sent.size());
        byte[] excsat = sent.get(0);
        // 0x01 is an unchained request; correlation id 1.
        assertArrayEquals(bytes(0xD0, 0x01, 0x00, 0x01), Arrays.copyOfRange(excsat, 2, 6));
        List<Object[]> p = params(excsat, 0x1041);
        // no application name: 12 spaces, the driver's version and id, the client's address
        assertParam(p.get(0), 0x115E, ebcdic("            01000DDT01000." + context.hostAddressHex));
        // Four-byte pairs of code point and level; the server answers with three pairs of its own.
        assertParam(p.get(1), 0x1404, bytes(0x14, 0x03, 0x00, 0x07, 0x14, 0x74, 0x00, 0x08, 0x24, 0x07, 0x00, 0x0A,
                0x24, 0x0F, 0x00, 0x08, 0x14, 0x40, 0x00, 0x09));
        assertParam(p.get(2), 0x1147, ebcdic("DDT01000"));
        assertParam(p.get(3), 0x116D, ebcdic(context.hostName));
        assertParam(p.get(4), 0x115A, ebcdic("DDT01000"));

        // ACCSEC, SECCHK and ACCRDB go out chained, correlation ids 2, 3 and 4
        byte[] rdbnam = ebcdic("DB2T              ");
        byte[] accsec = sent.get(1);
        // 0x41 chains ACCSEC to SECCHK, which also has 0x41; ACCRDB's 0x01 ends the chain.
        assertArrayEquals(bytes(0xD0, 0x41, 0x00, 0x02), Arrays.copyOfRange(accsec, 2, 6));
        p = params(accsec, 0x106D);
        // The same two bytes the server echoes back in its reply to this request.
        assertParam(p.get(0), 0x11A2, bytes(0x00, 0x03));
        assertParam(p.get(1), 0x2110, rdbnam);

        byte[] secchk = sent.get(2);
        assertArrayEquals(bytes(0xD0, 0x41, 0x00, 0x03), Arrays.copyOfRange(secchk, 2, 6));
        p = params(secchk, 0x106E);
        assertParam(p.get(0), 0x2110, rdbnam);
        assertParam(p.get(1), 0x11A2, bytes(0x00, 0x03));
        // The user name "app" goes out in upper case; the password keeps its case.
        assertParam(p.get(2), 0x11A0, ebcdic("APP"));
        assertParam(p.get(3), 0x11A1, ebcdic("secret"));

        byte[] accrdb = sent.get(3);
        assertArrayEquals(bytes(0xD0, 0x01, 0x00, 0x04), Arrays.copyOfRange(accrdb, 2, 6));
        p = params(accrdb, 0x2001);
        assertParam(p.get(0), 0x210F, bytes(0x24, 0x07));
        // Only the code point is checked here and for 0x2104; their values are not pinned.
        assertEquals(0x2135, p.get(1)[0]);
        assertParam(p.get(2), 0x2110, rdbnam);
        assertEquals(0x2104, p.get(3)[0]);
        assertParam(p.get(4), 0x112E, ebcdic("DDT01000"));
        assertParam(p.get(5), 0x002F, ebcdic("QTDSQLASC"));
        // Three 6-byte objects. The client asks 0x04E4 (1252) for the first; the reply answers
        // 0x04B8, and 0x04B8 is the 1208 asserted below.
        assertParam(p.get(6), 0x0035, bytes(0x00, 0x06, 0x11, 0x9C, 0x04, 0xE4, 0x00, 0x06, 0x11, 0x9D, 0x04, 0xB0,
                0x00, 0x06, 0x11, 0x9E, 0x04, 0xB8));

        // the replies: server class, product id and version, the data types and CCSIDs
        assertEquals("QDB2/LINUXX8664", context.serverProductId);
        assertEquals(7, context.protocolVersion);
        assertEquals("DSN10015", context.serverType);
        assertEquals(10, context.serverMajorVersion);
        assertEquals(1, context.serverMinorVersion);
        assertEquals("QTDSQLASC", context.serverOsId);
        assertEquals(1208, context.sbcsCcsid);
    }

    @Test
    public void sqlcardWithAnErrorBecomesTheException() throws Exception
    {
        // SQLCAGRP: indicator, SQLCODE -204, SQLSTATE, SQLERRPROC; SQLCAXGRP: indicator, SQLERRD1-6,
        // SQLWARN0-A, SQLRDBNAME, the message tokens (mixed: none; single-byte: one); SQLDIAGGRP null
        ByteArrayOutputStream sqlca = new ByteArrayOutputStream();
        // Indicator 0, then SQLCODE 0xFFFFFF34 read big-endian: 0x34 is 52, and 52 - 256 = -204.
        sqlca.write(bytes(0x00, 0xFF, 0xFF, 0xFF, 0x34));
        // Five SQLSTATE characters followed by eight of SQLERRPROC.
        sqlca.write("42704SQLPROC1".getBytes("ISO-8859-1"));
        sqlca.write(0x00);
        // Six 4-byte SQLERRD values, all zero.
        sqlca.write(new byte[24]);
        // Eleven one-byte warning flags, SQLWARN0 to SQLWARNA.
        sqlca.write("           ".getBytes("ISO-8859-1"));
        sqlca.write(bytes(0x00, 0x04));
        sqlca.write("DB2T".getBytes("ISO-8859-1"));
        // Two-byte lengths: 0 for the mixed tokens, 6 for the single-byte token "APP.T1" that the
        // message must contain.
        sqlca.write(bytes(0x00, 0x00, 0x00, 0x06));
        sqlca.write("APP.T1".getBytes("ISO-8859-1"));
        // 0xFF is the null indicator of SQLDIAGGRP.
        sqlca.write(0xFF);
        toClient.write(reply(false, 1, ddm(0x2408, sqlca.toByteArray())));
        toClient.flush();

        // With the flag set, integers are read big-endian; the other test file shows a cleared
        // flag reading them little-endian.
        context.ebcdicFlag = true;
        DrdaOverflowReader request = new DrdaOverflowReader(conn, context,
                new DrdaPacketReader(context.ebcdicConverter, context), out, null);
        request.finishRequest();
        try {
            request.processReplies(conn.readContext);
            fail("no exception");
        } catch (SQLException e) {
            assertEquals(-204, e.getErrorCode());
            assertEquals("42704", e.getSQLState());
            assertTrue(e.getMessage(), e.getMessage().contains("APP.T1"));
        }
        // The SQLCARD was read to its end before the exception was thrown.
        assertTrue(request.inputStream.isChunkFinished());
    }

    @Test
    public void queryDescriptorAndRowsDecoded() throws Exception
    {
        // OPNQRYRM, then QRYDSC: INTEGER (nullable), VARCHAR(10), DOUBLE and TIMESTAMP (nullable,
        // 26 characters: 6 digits of fraction), and the row
        // layout triplets; then QRYDTA with two rows, each after its null SQLCA and its group
        // indicator, the second with NULLs
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(reply(true, 1, ddm(0x2205, ddm(0x1149, bytes(0x00, 0x00)), ddm(0x2102, bytes(0x24, 0x1A)))));
        // 0x0F is the triplet's length: 3 header bytes plus 3 bytes for each of 4 columns. The
        // columns are codes 0x03, 0x32, 0x0B and 0x25, lengths 4, 10, 8 and 0x1A (26).
        b.write(reply(true, 1, ddm(0x241A, bytes(0x0F, 0x76, 0xD0, 0x03, 0x00, 0x04, 0x32, 0x00, 0x0A, 0x0B, 0x00, 0x08, 0x25, 0x00, 0x1A,
                0x09, 0x71, 0xE0, 0x54, 0x00, 0x01, 0xD0, 0x00, 0x01, 0x06, 0x71, 0xF0, 0xE0, 0x00, 0x00))));
        // The first row runs FF (null SQLCA), 00 (group), 00 and 42, a length of 3 and "abc", then
        // 00 and the double 1.5, then 00 as the timestamp's null indicator.
        b.write(reply(false, 1, ddm(0x241B,
                bytes(0xFF, 0x00, 0x00, 0x00, 0x00, 0x00, 0x2A, 0x00, 0x03, 0x61, 0x62, 0x63,
                        0x00, 0x3F, 0xF8, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00),
                "2024-01-31-10.11.12.500000".getBytes("ISO-8859-1"),
                bytes(0xFF, 0x00, 0xFF, 0x00, 0x02, 0x64, 0x65, 0xFF, 0xFF))));
        toClient.write(b.toByteArray());
        toClient.flush();

        context.ebcdicFlag = true;
        DrdaQueryRequest query = new DrdaQueryRequest(conn, context,
                new DrdaPacketReader(context.ebcdicConverter, context), out, new DrdaSection("DB2T", "NULLID", "SYSSH200", 1, null));
        query.finishRequest();
        query.processReplies(conn.readContext);
        assertEquals(4, query.columns.length);
        // The VARCHAR's length 0x000A comes from its triplet.
        assertEquals(10, query.columns[1].length);

        // The cursor is bound to the query's described columns and reads the rows buffered from
        // QRYDTA.
        DrdaColumn cursor = context.objectCache.acquire(DrdaColumn.class, query);
        // Columns are numbered from 1 in openResult.
        assertTrue(cursor.executeStep(conn.readContext));
        assertEquals(42, cursor.openResult(1, 0, conn.readContext).getInt(null));
        assertEquals("abc", cursor.openResult(2, 0, conn.readContext).getString());
        assertEquals(1.5, cursor.openResult(3, 0, conn.readContext).getDouble(null), 0.0);
        assertEquals(java.sql.Timestamp.valueOf("2024-01-31 10:11:12.5"), cursor.openResult(4, 0, conn.readContext).getObject());

        // The second step's result is not checked; the NULL checks that follow show it moved to
        // the second row.
        cursor.executeStep(conn.readContext);
        assertTrue(cursor.openResult(1, 0, conn.readContext).isNull());
        assertEquals("de", cursor.openResult(2, 0, conn.readContext).getString());
        assertTrue(cursor.openResult(3, 0, conn.readContext).isNull());
        DataValue last = cursor.openResult(4, 0, conn.readContext);
        assertTrue(last.isNull());
        // Both rows were read to the end of the QRYDTA object.
        assertTrue(cursor.inputStream.isChunkFinished());
    }
}
