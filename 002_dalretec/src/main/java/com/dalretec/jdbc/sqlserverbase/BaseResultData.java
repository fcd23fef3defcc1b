package com.dalretec.jdbc.sqlserverbase;

import java.sql.SQLException;

/**
 * The rows behind a result set. hostPosition is the 1-based number of the current row (0 before the
 * first); nextRow moves it by fetching the next row.
 */
public abstract class BaseResultData
{
    private static String footprint = "$Revision:   1.0.0.0  $";

    public int hostPosition;
    /** Kind of row source: 2 server cursor, 3 sequential. */
    public int rowDataType;

    public void reset()
    {
        hostPosition = 0;
    }

    public void close() throws SQLException
    {
        reset();
    }

    public void release() throws SQLException
    {
        reset();
    }

    /** 1 forward-only sequential, 2 forward-only, otherwise scrollable. */
    public int getCursorType()
    {
        return 0;
    }

    /** Reads row hostPos; false when there is no such row. */
    public abstract boolean fetchRow(int hostPos) throws SQLException;

    /** Value of column (1-based) of row hostPos. */
    public abstract BaseData getValue(int column, int hostPos) throws SQLException;

    protected boolean nextRow() throws SQLException
    {
        if (fetchRow(hostPosition + 1)) {
            hostPosition++;
            return true;
        }
        return false;
    }
}
