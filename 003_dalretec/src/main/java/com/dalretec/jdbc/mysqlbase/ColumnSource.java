package com.dalretec.jdbc.mysqlbase;

import java.sql.SQLException;

/**
 * Rows produced on the client: a 1-based cursor over total rows, 0 before the first.
 */
public abstract class ColumnSource
{
    private static String footprint = "$Revision:   1.0.0.0  $";
    protected int cursor;
    protected int total;

    public abstract void beforeFirst() throws SQLException;

    public abstract int getType();

    public abstract ColumnValue getColumnValue(int columnIndex, int type) throws SQLException;


    /**
     * Moves to the next row; false once past the last.
     */
    public boolean next() throws SQLException
    {
        // Once past the last row the cursor stays at total + 1. With a total of 2, calls return
        // true, true, false, false, and so on.
        if (cursor > total)
            return false;
        return ++cursor <= total;
    }
}
