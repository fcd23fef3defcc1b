package com.dalretec.jdbc.sqlserverbase;

import com.dalretec.jdbc.mysqlbase.MessageHolder;

import java.sql.SQLException;

/**
 * The rows behind a result set. hostPosition is the number of rows fetched so far; the rows are
 * read forward only: a move backward, or an update through the rows, fails with message 6003. A row
 * source behind a server cursor overrides the moves.
 */
public abstract class BaseResultData
{
    private static String footprint = "$Revision:   1.0.0.0  $";

    public BaseImplResultSet resultSet;
    public MessageHolder exceptions;
    /**
     * Passed to fetchRow and getValue. nextRow moves it along with rowNumber, but setPosition
     * moves it alone, so the two need not match.
     */
    public int hostPosition;
    /** Kind of row source: 1 catalog rows, 2 server cursor, 3 sequential. */
    public int rowDataType;
    /** 1-based number of the current row, 0 before the first. */
    protected int rowNumber;
    /** Number of the last row the server has sent so far, when known. */
    protected int fetchLimit;
    /**
     * onRow: a row is current. pastEnd: fetchRow has once returned false; from then on nextRow no
     * longer calls fetchRow.
     */
    private boolean onRow;
    private boolean pastEnd;

    /**
     * Back to before the first row with nothing fetched. In this class close and release do only
     * this.
     */
    public void reset()
    {
        hostPosition = 0;
        rowNumber = 0;
        fetchLimit = 0;
        onRow = false;
        pastEnd = false;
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

    public void setPosition(int rowNum)
    {
        hostPosition = rowNum;
    }

    /** Number of rows, -1 when not known. */
    public int getRowCount()
    {
        return -1;
    }

    public int getColumnCount()
    {
        return -1;
    }

    /** The rows were read to their end; nothing more comes from the server. */
    public void markEnded() throws SQLException
    {
    }

    public boolean hasPendingRows() throws SQLException
    {
        return false;
    }

    public void clearCache()
    {
    }

    public void cacheValue(int column, BaseData newValue) throws SQLException
    {
        throw unsupported();
    }

    public void commitUpdate() throws SQLException
    {
        throw unsupported();
    }

    public void deleteRow() throws SQLException
    {
        throw unsupported();
    }

    public void insertRow() throws SQLException
    {
        throw unsupported();
    }

    protected SQLException unsupported()
    {
        // Without a MessageHolder the error is built here with the same code 6003 and SQLState
        // HY000.
        return exceptions != null ? exceptions.createException(6003)
                                  : new SQLException("This operation is not supported.", "HY000", 6003);
    }

    protected boolean isAtRow() throws SQLException
    {
        return onRow;
    }

    protected boolean nextRow() throws SQLException
    {
        // Once past the end, the source is not asked for another row.
        if (!pastEnd && fetchRow(hostPosition + 1)) {
            hostPosition++;
            rowNumber++;
            onRow = true;
            return true;
        }
        // A failed step leaves hostPosition and rowNumber on the last row read, with no current
        // row.
        pastEnd = true;
        onRow = false;
        return false;
    }

    protected boolean previousRow() throws SQLException
    {
        throw unsupported();
    }

    protected boolean firstRow() throws SQLException
    {
        // Only a cursor that has not yet moved may go to the first row. Once a row was read this
        // fails, even on row 1.
        if (rowNumber == 0)
            return nextRow();
        throw unsupported();
    }

    protected boolean lastRow() throws SQLException
    {
        throw unsupported();
    }

    protected void beforeFirst() throws SQLException
    {
        // Allowed only while no row has been read; it then changes nothing.
        if (rowNumber != 0)
            throw unsupported();
    }

    protected void afterLast() throws SQLException
    {
        // Reads and drops every remaining row, leaving pastEnd set and no current row.
        while (nextRow()) {
            // read to the end
        }
    }

    protected boolean moveRelative(int position) throws SQLException
    {
        // Forward steps only. With 0 nothing moves, and the result tells whether a row is current.
        // Example: on row 2, moveRelative(3) calls nextRow three times and lands on row 5 if there
        // is one.
        if (position < 0)
            throw unsupported();
        boolean found = onRow;
        for (int i = 0; i < position; i++)
            found = nextRow();
        return found;
    }

    protected boolean moveAbsolute(int position) throws SQLException
    {
        // Counts from 1 like rowNumber. Example: on row 2, moveAbsolute(5) steps 3 forward,
        // moveAbsolute(2) steps 0, and moveAbsolute(1) fails. Negative positions fail too.
        if (position < rowNumber || position < 0)
            throw unsupported();
        return moveRelative(position - rowNumber);
    }

    protected int getRowPosition() throws SQLException
    {
        // 0 when no row is current, also after the end, though rowNumber still counts the rows
        // read.
        return onRow ? rowNumber : 0;
    }

    protected int currentRow() throws SQLException
    {
        return getRowPosition();
    }

    protected boolean isFirst() throws SQLException
    {
        return onRow && rowNumber == 1;
    }

    protected boolean isLast() throws SQLException
    {
        throw unsupported();
    }

    protected boolean isEmpty() throws SQLException
    {
        // True only once the end was reached with no row read; before that it reads false.
        return pastEnd && rowNumber == 0;
    }

    protected boolean isOnRow() throws SQLException
    {
        return onRow;
    }

    protected void moveToStart() throws SQLException
    {
        beforeFirst();
    }
}
