/*
 * Checks how OracleMetaDataResultSet reshapes the rows of catalog cursors. catalog() scripts a
 * single-row cursor whose text columns hold the given strings and wraps it in a MetaDataStatement
 * for a function number. The tests then read the reshaped rows back by column index.
 */
package com.dalretec.jdbc.oracle;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.sql.Types;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class OracleMetaDataResultSetTest {

    /** A catalog cursor of text columns C1..Cn with one row of the given values. */
    private static OracleMetaDataResultSet catalog(int function, String... values) throws Exception {
        // Every column is described with the same column() arguments, so only the values differ,
        // and the 1403 status after the single row ends the data.
        CursorReply reply = new CursorReply(values.length);
        byte[][] row = new byte[values.length][];
        for (int i = 0; i < values.length; i++) {
            reply.column(1, 0, 0, 40, "C" + (i + 1));
            row[i] = CursorReply.text(values[i]);
        }
        reply.header();
        reply.row(row);
        reply.status(1403, 7, "ORA-01403: no data found");
        OracleCursor cursor = reply.open(7, new ByteArrayOutputStream());
        return new OracleMetaDataResultSet(new MetaDataStatement(reply.conn, function, cursor));
    }

    @Test
    public void privilegeRowNotGrantableBecomesOneRowPerPrivilege() throws Exception {
        // One source row must come out as four rows, one per privilege in the order listed, each
        // keeping the table name in column 3.
        OracleMetaDataResultSet rs = catalog(9, "CAT", "HR", "EMP", "SAL", "SYS", "HR", "NO");
        for (String privilege : new String[]{"INSERT", "REFERENCES", "SELECT", "UPDATE"}) {
            assertTrue(rs.nextRow(7));
            assertEquals("EMP", rs.seekRow(3, 0).getValue());
            assertEquals(privilege, rs.seekRow(7, 0).getValue());
        }
        assertFalse(rs.nextRow(7));
    }

    @Test
    public void zonedTimestampColumnIsDescribedAsText() throws Exception {
        OracleMetaDataResultSet rs = catalog(2, "CAT", "HR", "EMP", "HIRED", "181",
                "TIMESTAMP(3) WITH TIME ZONE", "13", "0", "3");
        assertTrue(rs.nextRow(9));
        // getInt is given null for its holder, and column 5 must report Types.VARCHAR although the
        // source row holds 181.
        assertEquals(Types.VARCHAR, rs.getColumnValue(5, 0).getInt(null));
        assertEquals("TIMESTAMP WITH TIME ZONE", rs.seekRow(6, 0).getValue());
        assertEquals("30", rs.seekRow(7, 0).getValue());
        // Column 9, fed "3", must read as null, while column 4 keeps its source value.
        assertNull(rs.seekRow(9, 0).getValue());
        assertEquals("HIRED", rs.seekRow(4, 0).getValue());
    }
}
