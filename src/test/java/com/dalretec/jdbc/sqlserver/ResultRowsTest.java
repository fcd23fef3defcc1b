/*
 * Runs a SQL batch through TdsRequest over a real loopback socket pair and reads its rows through
 * SequentialRowData. Each test scripts the tokens of one response and query() writes them onto the
 * server end before the request is sent, so the client finds them waiting. query() then executes
 * the batch and hands back the row reader.
 */
package com.dalretec.jdbc.sqlserver;

import static com.dalretec.jdbc.sqlserver.TdsTestSupport.bytes;
import static com.dalretec.jdbc.sqlserver.TdsTestSupport.concat;
import static com.dalretec.jdbc.sqlserver.TdsTestSupport.le;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dalretec.jdbc.sqlserver.tds.TdsRequest;
import com.dalretec.sqlserverutil.Collation;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.sql.SQLException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * A SQL batch sent with TdsRequest and its response read row by row through SequentialRowData:
 * COLMETADATA gives the columns their values, NBCROW marks NULL columns, DONE ends the rows, and an
 * ERROR is reported at the DONE that ends its statement.
 */
public class ResultRowsTest
{
    Socket client;
    Socket server;
    TdsTestSupport s = new TdsTestSupport();

    @Before
    public void connect() throws Exception
    {
        // Port 0 picks a free port, and the listener is closed once its single connection is
        // accepted, leaving both sockets open for the test.
        try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            client = new Socket(InetAddress.getLoopbackAddress(), listener.getLocalPort());
            server = listener.accept();
        }
        s.codec.setServerVersion(10, 4);
    }

    @After
    public void close() throws Exception
    {
        client.close();
        server.close();
    }

    static byte[] ucs2(String text) throws Exception
    {
        return text.getBytes("UTF-16LE");
    }

    SequentialRowData query(byte[] response) throws Exception
    {
        OutputStream out = server.getOutputStream();
        // The whole response goes out before the request and waits in the client's receive buffer
        // until execute reads it; the server end never reads what the client sends.
        out.write(TdsTestSupport.packets(response, 4096));
        out.flush();
        TdsEventSink sink = new TdsEventSink(client, Collation.UCS2, false, false);
        sink.setTdsVersion(3);
        TdsRequest request = new TdsRequest(s.codec, new TdsSession(s.codec, client, 4096, Collation.UCS2), sink);
        request.setSql("SELECT n, t FROM x");
        request.execute(1, null);
        SequentialRowData rows = new SequentialRowData();
        rows.initialize(request, 0);
        return rows;
    }

    @Test
    public void rowsOfABatchReadThroughTheColumnValues() throws Exception
    {
        // COLMETADATA for two columns, each with a 4-byte user type, 2-byte flags, type info and a
        // name counted in characters. n is a 4-byte nullable int, and t an nvarchar of at most 40
        // bytes with a five-byte collation.
        byte[] columns = concat(bytes(0x81), le(2, 2),
            le(0, 4), le(0, 2), bytes(0x26, 4), bytes(1), ucs2("n"),
            le(0, 4), le(0, 2), bytes(0xE7), le(40, 2), bytes(0x09, 0x04, 0xD0, 0x00, 0x34), bytes(1), ucs2("t"));
        // ROW: the int with length 4 and value 7, then the string as 10 bytes, five UTF-16
        // characters.
        byte[] row1 = concat(bytes(0xD1), bytes(4), le(7, 4), le(10, 2), ucs2("héllo"));
        // NBCROW: bitmap 0x02 marks column 2 as NULL, so only column 1 is sent, as -1.
        byte[] row2 = concat(bytes(0xD2, 0x02), bytes(4), le(-1, 4));
        // DONE with status 0x10, saying that the row count of 2 at its end is valid.
        byte[] done = concat(bytes(0xFD), le(0x10, 2), le(0xC1, 2), le(2, 8));
        SequentialRowData rows = query(concat(columns, row1, row2, done));

        assertTrue(rows.fetchRow(1));
        assertEquals(7, rows.getValue(1, 1).getInt(s.connection.exceptions));
        assertEquals("héllo", rows.getValue(2, 1).getString(-1, s.connection.exceptions));
        assertTrue(rows.fetchRow(2));
        assertTrue("column 1 is skipped, column 2 is NULL", rows.getValue(2, 2).isNull());
        assertFalse(rows.fetchRow(3));
    }

    @Test
    public void errorTokenIsThrownAtItsDone() throws Exception
    {
        byte[] message = ucs2("Invalid object name 'x'.");
        byte[] error = concat(le(208, 4), bytes(1, 16), le(message.length / 2, 2), message,
                              bytes(0), bytes(0), le(1, 4));
        // The ERROR token carries its body length in two bytes. The DONE after it has status 0x02,
        // the error flag, and fetchRow must raise when it reaches this DONE.
        byte[] response = concat(bytes(0xAA), le(error.length, 2), error,
                                 bytes(0xFD), le(0x02, 2), le(0xC1, 2), le(0, 8));
        SequentialRowData rows = query(response);
        try {
            rows.fetchRow(1);
            fail("the error was not reported");
        } catch (SQLException e) {
            assertEquals("Invalid object name 'x'.", e.getMessage());
            assertEquals(208, e.getErrorCode());
        }
    }
}
