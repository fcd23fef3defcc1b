/*
 * Checks that ColumnResultSet walks the ColumnRecord rows of a RowStore in the order they were
 * added, giving each record's fields as columns read through getColumnValue(column, 0). Columns 1
 * to 4 carry name, size, type name and remarks. A null remarks field reads as a null value, and
 * column 5 gives no value at all.
 */
package com.dalretec.jdbc.mysqlbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.sql.SQLException;

import org.junit.Test;

public class ColumnResultSetTest {

    private static ColumnRecord record(String name, int size, String remarks) {
        ColumnRecord record = new ColumnRecord();
        record.columnName = name;
        record.columnSize = size;
        record.typeName = "VARCHAR";
        record.remarks = remarks;
        return record;
    }

    @Test
    public void clientInfoRowsAreWalkedInOrder() throws SQLException {
        RowStore store = new RowStore();
        store.addRow(record("ApplicationName", 255, "The application"));
        store.addRow(record("ClientUser", 128, null));
        ColumnResultSet rows = new ColumnResultSet(store);

        assertTrue(rows.next());
        assertEquals("ApplicationName", rows.getColumnValue(1, 0).getString());
        assertEquals(255, rows.getColumnValue(2, 0).getInt(null));
        assertEquals("VARCHAR", rows.getColumnValue(3, 0).getString());
        assertEquals("The application", rows.getColumnValue(4, 0).getString());
        assertTrue(rows.next());
        assertEquals("ClientUser", rows.getColumnValue(1, 0).getString());
        assertTrue(rows.getColumnValue(4, 0).isNull());
        assertNull(rows.getColumnValue(5, 0));
        // A second call past the last row must also return false rather than fail.
        assertFalse(rows.next());
        assertFalse(rows.next());
    }
}
