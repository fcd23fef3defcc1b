/*
 * Drives OracleCursor against replies scripted with CursorReply and checks what it reads and
 * sends. Each test lays out describe, row and status parts. It then opens a cursor on a given
 * cursor number with a stream that captures what the cursor sends, and walks the rows with
 * nextRow, reading columns through getColumnData or seekRow. The tests check row values and the
 * fetch request bytes. They also check that end of data and server errors surface as a false
 * return or a SQLException, and that nextRow stays false once the cursor is done.
 */
package com.dalretec.jdbc.oracle;

import com.dalretec.jdbc.oraclebase.Binder;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.sql.SQLException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class OracleCursorTest {

    @Test
    public void fetchReadsDescribeRowsAndEndOfData() throws Exception {
        CursorReply reply = new CursorReply(2);
        reply.column(2, 10, 2, 22, "AMOUNT");
        reply.column(1, 0, 0, 20, "NAME");
        reply.header();
        // The test expects these number bytes to read back as 123.45 through getBigDecimal, and
        // the name bytes come from CursorReply.text.
        reply.row(new byte[]{(byte) 0xC2, 2, 24, 46}, CursorReply.text("Zo\u00eb"));
        reply.row(new byte[]{0x3E, 100, 102}, CursorReply.text("Al"));
        reply.status(1403, 5, "ORA-01403: no data found");
        ByteArrayOutputStream sent = new ByteArrayOutputStream();
        // The ByteArrayOutputStream collects the request that nextRow sends, so the bytes can be
        // inspected after the first fetch.
        OracleCursor cursor = reply.open(5, sent);

        assertTrue(cursor.nextRow(2));
        byte[] request = sent.toByteArray();
        // Offset 10 is the first byte after the 8-byte packet header and the 2 data-flag bytes,
        // the same layout PacketRoundTripTest spells out for a commit.
        assertEquals(3, request[10]);    // a function call: fetch (5) on cursor 5
        assertEquals(5, request[11]);
        assertEquals(5, request[14]);
        // Column indices start at 1, and the second argument is 0 in every call here.
        assertEquals(new BigDecimal("123.45"), cursor.getColumnData(1, 0).getBigDecimal(new Binder()));
        assertEquals("Zo\u00eb", cursor.seekRow(2, 0).getValue());
        assertTrue(cursor.nextRow(2));
        assertEquals(new BigDecimal("-1"), cursor.getColumnData(1, 0).getBigDecimal(new Binder()));
        assertEquals("Al", cursor.seekRow(2, 0).getValue());
        assertFalse(cursor.nextRow(2));
        // The second false shows that asking again after the 1403 status neither raises nor brings
        // back rows.
        assertFalse(cursor.nextRow(2));
    }

    /** Rows still unread are copied off the session (fetchRows) and then read from the copy. */
    @Test
    public void rowsCopiedOffTheSessionAreReadFromTheCopy() throws Exception {
        CursorReply reply = new CursorReply(1);
        reply.column(1, 0, 0, 20, "NAME");
        reply.header();
        reply.row(CursorReply.text("one"));
        reply.row(CursorReply.text("two"));
        reply.row(CursorReply.text("three"));
        reply.status(1403, 5, "ORA-01403: no data found");
        OracleCursor cursor = reply.open(5, new ByteArrayOutputStream());

        assertTrue(cursor.nextRow(1));
        assertEquals("one", cursor.seekRow(1, 0).getValue());
        // Called after one row has been read, so only the last two rows remain to be copied, and
        // the reads that follow must see them in order.
        cursor.fetchRows();
        assertTrue(cursor.nextRow(1));
        assertEquals("two", cursor.seekRow(1, 0).getValue());
        assertTrue(cursor.nextRow(1));
        assertEquals("three", cursor.seekRow(1, 0).getValue());
        assertFalse(cursor.nextRow(1));
    }

    /** A describe and a status without error but no row header end the fetch with no rows. */
    @Test(timeout = 10000)
    public void statusWithoutRowHeaderEndsWithNoRows() throws Exception {
        CursorReply reply = new CursorReply(1);
        reply.column(1, 0, 0, 20, "NAME");
        // A zero is written where the other tests call header(), so the status follows the
        // describe with no row header; the timeout turns a hang here into a failure.
        reply.w.writeInt(0);
        reply.status(0, 5, "");
        OracleCursor cursor = reply.open(5, new ByteArrayOutputStream());

        assertFalse(cursor.nextRow(1));
    }

    @Test
    public void serverErrorIsRaisedWithItsCodeAndState() throws Exception {
        CursorReply reply = new CursorReply(0);
        reply.status(942, 0, "ORA-00942: table or view does not exist");
        OracleCursor cursor = reply.open(5, new ByteArrayOutputStream());
        try {
            cursor.nextRow(1);
            fail();
        } catch (SQLException e) {
            assertEquals(942, e.getErrorCode());
            assertEquals("42S02", e.getSQLState());
            assertTrue(e.getMessage().contains("ORA-00942"));
        }
        // Once the error has been raised, the cursor reports no rows instead of raising again.
        assertFalse(cursor.nextRow(1));
    }
}
