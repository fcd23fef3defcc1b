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

    private final ResultDataBase rows;
    private final RowWriter writer;

    /** catalogFunction other than 0: the rows of a catalog call, rewritten by ColumnInfoData. */
    SQLServerResultSet(SQLServerImplConnection conn, TdsMessage message, int catalogFunction,
        com.dalretec.jdbc.sqlserverbase.BaseImplResultSet.Arguments arguments)
    {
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
        if (!rows.fetchRow(rows.hostPosition + 1))
            return false;
        rows.hostPosition++;
        return true;
    }

    public RowWriter seekRow(int column, int conversion) throws SQLException
    {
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
        if (!closed)
            rows.close();
        closed = true;
        super.close();
    }
}
