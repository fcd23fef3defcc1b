/*
 * Serves the rows of one SQL Server result to the result-set base, either read in order from a
 * response or moved through a server cursor. Each constructor picks the row source, and only the
 * cursor form keeps a statement, whose takeSocket runs before every cursor call. seekRow decodes
 * one column of the current row into the single reused RowWriter, so a caller must take the value
 * out before asking for the next column.
 */
package com.dalretec.jdbc.sqlserver;

import com.dalretec.jdbc.mysqlbase.AbstractResultSet;
import com.dalretec.jdbc.mysqlbase.RowWriter;
import com.dalretec.jdbc.sqlserver.tds.TdsMessage;

import java.math.BigDecimal;
import java.sql.SQLException;

/**
 * The rows of one result of a SQL Server response, read from the socket through SequentialRowData
 * (or ColumnInfoData for a catalog call):
 * each column's value decoded by the value class SQLServerImplConnection.createData made for it,
 * and handed to the row writer as the Java value it gives.
 */
final class SQLServerResultSet extends AbstractResultSet
{
    private static String footprint = "$Revision:   1.0.0.0  $";

    /**
     * CursoredResultData when a cursor is given, else SequentialRowData or ColumnInfoData; its
     * hostPosition is the current row on the non-cursor path.
     */
    private final ResultDataBase rows;
    /**
     * One writer serves all columns: seekRow clears it on each call, so what it holds belongs only
     * to the last column asked for.
     */
    private final RowWriter writer;
    /** The server cursor of a scrollable or updatable result, and its statement; null for a forward-only one. */
    final com.dalretec.jdbc.sqlserver.tds.TdsCursor cursor;
    /**
     * Null outside cursor mode; each cursor operation calls its takeSocket, so another statement's
     * pending response is spooled off the socket first.
     */
    private final SQLServerStatement statement;
    private final SQLServerImplConnection conn;

    /** A result over a server cursor, moved through CursoredResultData in cursor mode 0. */
    SQLServerResultSet(SQLServerImplConnection conn, com.dalretec.jdbc.sqlserver.tds.TdsCursor cursor,
        SQLServerStatement statement)
    {
        this.conn = conn;
        this.cursor = cursor;
        this.statement = statement;
        CursoredResultData data = new CursoredResultData();
        data.setStream(cursor, 0);
        rows = data;
        rows.resultSet = new com.dalretec.jdbc.sqlserverbase.BaseImplResultSet(conn);
        rows.resultSet.cursorMode = 0;
        errors = conn.exceptions;
        rows.exceptions = conn.exceptions;
        writer = RowWriter.create(conn.connection.getProperties());
        writer.setFractionalSeconds(true);
    }

    /**
     * Move codes are 1 first, 2 last, 3 absolute to n, 4 relative by n, 5 previous, 6 before
     * first, and any other value after last; the last two always report no row. On a row, every
     * column is copied into rowCache at once, because seekRow reuses one writer.
     */
    public boolean scroll(int move, int n, com.dalretec.jdbc.mysqlbase.BaseColumn[] columns) throws SQLException
    {
        if (cursor == null)
            return super.scroll(move, n, columns);
        statement.takeSocket();
        CursoredResultData data = (CursoredResultData) rows;
        boolean on;
        switch (move) {
            case 1: on = data.firstRow(); break;
            case 2: on = data.lastRow(); break;
            case 3: on = data.moveAbsolute(n); break;
            case 4: on = data.moveRelative(n); break;
            case 5: on = data.previousRow(); break;
            case 6: data.beforeFirst(); on = false; break;
            default: data.afterLast(); on = false; break;
        }
        if (on) {
            if (rowCache == null || rowCache.length != columns.length)
                rowCache = new Object[columns.length];
            for (int i = 0; i < columns.length; i++)
                rowCache[i] = seekRow(i + 1, columns[i].internalType).getValue();
        }
        return on;
    }

    public int getRow() throws SQLException
    {
        if (cursor == null)
            return super.getRow();
        statement.takeSocket();
        return ((CursoredResultData) rows).getRowPosition();
    }

    /** The values go to the cursor as text (sp_cursor), each column's set in CursoredResultData's cache. */
    public void modify(int operation, Object[] values) throws SQLException
    {
        if (cursor == null)
            super.modify(operation, values);
        statement.takeSocket();
        CursoredResultData data = (CursoredResultData) rows;
        // The cache is emptied before and after, so values from an earlier change never reach this
        // one.
        data.clearCache();
        if (values != null)
            for (int i = 0; i < values.length; i++)
                if (values[i] != null) {
                    com.dalretec.jdbc.sqlserverbase.BaseData v = conn.newStringData();
                    // BigDecimal goes through toPlainString so the text has no exponent, e.g. 1E+3
                    // becomes "1000".
                    v.setString(values[i] instanceof BigDecimal ? ((BigDecimal) values[i]).toPlainString() : values[i].toString());
                    data.cacheValue(i + 1, v);
                }
        // Operation 1 updates the current row, 2 deletes it, and any other value inserts one.
        if (operation == 1)
            data.commitUpdate();
        else if (operation == 2)
            data.deleteRow();
        else
            data.insertRow();
        data.clearCache();
    }

    /** catalogFunction other than 0: the rows of a catalog call, rewritten by ColumnInfoData. */
    SQLServerResultSet(SQLServerImplConnection conn, TdsMessage message, int catalogFunction,
        com.dalretec.jdbc.sqlserverbase.BaseImplResultSet.Arguments arguments)
    {
        this.conn = conn;
        cursor = null;
        statement = null;
        // A catalogFunction of 0 means a plain result read in order; any other value has
        // ColumnInfoData rewrite the catalog rows.
        rows = catalogFunction == 0 ? new SequentialRowData() : new ColumnInfoData();
        rows.resultSet = new com.dalretec.jdbc.sqlserverbase.BaseImplResultSet(conn);
        rows.resultSet.catalogFunction = catalogFunction;
        rows.resultSet.arguments = arguments;
        errors = conn.exceptions;
        rows.exceptions = conn.exceptions;
        rows.initialize(message, 0);
        writer = RowWriter.create(conn.connection.getProperties());
        writer.setFractionalSeconds(true);
    }

    public boolean nextRow(int fieldCount) throws SQLException
    {
        if (cursor != null) {
            statement.takeSocket();
            return ((CursoredResultData) rows).nextRow();
        }
        // fetchRow asks for the row after hostPosition, and the position moves only on success, so
        // after the last row it stays put; e.g. from hostPosition 0, row 1 is fetched and
        // hostPosition becomes 1.
        if (!rows.fetchRow(rows.hostPosition + 1))
            return false;
        rows.hostPosition++;
        return true;
    }

    public RowWriter seekRow(int column, int conversion) throws SQLException
    {
        // Temporal values are written as text with a code for each kind, numbers and booleans
        // through the typed writes, byte arrays as bytes, anything else as its toString text; null
        // becomes a null of the requested conversion.
        Object v = rows.getValue(column, rows.hostPosition).getValue();
        writer.clear();
        if (v == null)
            writer.writeNull(conversion);
        else if (v instanceof java.sql.Timestamp)
            writer.write(v.toString(), 206);
        else if (v instanceof java.sql.Date)
            writer.write(v.toString(), 204);
        else if (v instanceof java.sql.Time)
            writer.write(v.toString(), 205);
        else if (v instanceof Integer)
            writer.writeInt((Integer) v);
        else if (v instanceof Long)
            writer.write((long) (Long) v);
        else if (v instanceof Short)
            writer.write((short) (Short) v);
        else if (v instanceof Byte)
            writer.write((byte) (Byte) v);
        else if (v instanceof Boolean)
            writer.writeBoolean((Boolean) v);
        else if (v instanceof Double)
            writer.write((double) (Double) v);
        else if (v instanceof Float)
            writer.write((float) (Float) v);
        else if (v instanceof BigDecimal)
            writer.write((BigDecimal) v);
        else if (v instanceof byte[])
            writer.write((byte[]) v);
        else
            writer.write(v.toString());
        return writer;
    }

    public int getResultType()
    {
        return 2;
    }

    /** The rows left are read and dropped; the response's other results stay for the statement. */
    public void close() throws SQLException
    {
        // A cursor result takes the socket and closes the server cursor; a plain one hands the
        // rest to rows.close. Either branch runs only once, since closed is set afterwards.
        if (!closed && cursor != null) {
            statement.takeSocket();
            cursor.close();                             // sp_cursorclose
            rows.reset();
        } else if (!closed)
            rows.close();
        closed = true;
        super.close();
    }
}
