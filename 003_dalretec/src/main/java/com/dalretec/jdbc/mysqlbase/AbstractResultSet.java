package com.dalretec.jdbc.mysqlbase;

import java.sql.SQLException;

/**
 * The rows of one result as the server sends them. nextRow moves to the next row; seekRow reads a
 * column of it (1-based) into the row writer, converted for the value type asked for (ResultValue's
 * codes). fetchRow reads every column of the next row into rowCache.
 */
public abstract class AbstractResultSet
{
    private static String footprint = "$Revision:   1.0.0.0  $";

    public MessageHolder errors;
    /** The values of the current row, once fetchRow has read it. */
    public Object[] rowCache;
    /** Set when the statement closed the rows before the result set did. */
    public boolean closed;

    public abstract boolean nextRow(int fieldCount) throws SQLException;

    public abstract RowWriter seekRow(int column, int conversion) throws SQLException;

    /** 1 when the rows are held in memory, 2 when they are read from the server as they come. */
    public abstract int getResultType();

    /**
     * Reads the whole next row. It returns false, leaving rowCache as it was, once nextRow reports
     * no more rows.
     */
    public boolean fetchRow(BaseColumn[] columns) throws SQLException
    {
        if (!nextRow(columns.length))
            return false;
        // The array is reused while the column count matches, so a caller holding rowCache sees it
        // overwritten by the next fetch.
        if (rowCache == null || rowCache.length != columns.length)
            rowCache = new Object[columns.length];
        for (int i = 0; i < columns.length; i++)
            rowCache[i] = seekRow(i + 1, columns[i].internalType).getValue();
        return true;
    }

    /**
     * Moves a scrollable result: 1 first, 2 last, 3 absolute, 4 relative, 5 previous, 6 before
     * the first row, 7 after the last; true when it then stands on a row, whose values are read
     * into rowCache.
     */
    public boolean scroll(int move, int rows, BaseColumn[] columns) throws SQLException
    {
        // SQLState 0A000 is the standard class for a feature that is not supported.
        throw new java.sql.SQLFeatureNotSupportedException("The result set is forward only.", "0A000");
    }

    /** The number of the current row, from 1; 0 when there is none. */
    public int getRow() throws SQLException
    {
        throw new java.sql.SQLFeatureNotSupportedException("The result set is forward only.", "0A000");
    }

    /**
     * Changes the current row (1 update, 2 delete) or inserts a row (4), with the new values by
     * column, null where none was given.
     */
    public void modify(int operation, Object[] values) throws SQLException
    {
        throw new java.sql.SQLFeatureNotSupportedException("The result set is read only.", "0A000");
    }

    public void close() throws SQLException
    {
        // Drops only the cached row; closed is left for the statement to set.
        rowCache = null;
    }
}
