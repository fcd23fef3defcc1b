/*
 * Adapts a JDBC ResultSet to the zero-based RowSource reads of a bulk load by adding one to each
 * column index before passing it to the result set or its metadata. The metadata is taken once, in
 * the constructor, and answers every later column count and type. Values come from whichever row
 * the result set's own cursor stands on, so next must have returned true first.
 */
package com.dalretec.jdbc.mysqlbase;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;

/**
 * The rows that remain in a result set, of any driver, for a bulk load. Column n of the source is
 * column n + 1 of the result set.
 */
public class ResultSetRowSource implements RowSource
{
    private static String footprint = "$Revision:   1.0.0.0  $";

    private ResultSet resultSet;
    private ResultSetMetaData metaData;

    public ResultSetRowSource(ResultSet rs) throws SQLException
    {
        resultSet = rs;
        // Fetched once here, so getColumnType and getTimestamp never ask the result set for
        // metadata again.
        metaData = rs.getMetaData();
    }

    public boolean next() throws SQLException
    {
        return resultSet.next();
    }

    public int getColumnCount() throws SQLException
    {
        return metaData.getColumnCount();
    }

    public int getColumnType(int column) throws SQLException
    {
        return metaData.getColumnType(column + 1);
    }

    public boolean isNull(int column) throws SQLException
    {
        // The string is discarded because wasNull reports only on the last value read, and this
        // read makes it describe this column.
        resultSet.getString(column + 1);
        return resultSet.wasNull();
    }

    public String getString(int column) throws SQLException
    {
        return resultSet.getString(column + 1);
    }

    public boolean getBoolean(int column) throws SQLException
    {
        return resultSet.getBoolean(column + 1);
    }

    public byte getByte(int column) throws SQLException
    {
        return resultSet.getByte(column + 1);
    }

    public short getShort(int column) throws SQLException
    {
        return resultSet.getShort(column + 1);
    }

    public int getInt(int column) throws SQLException
    {
        return resultSet.getInt(column + 1);
    }

    public long getLong(int column) throws SQLException
    {
        return resultSet.getLong(column + 1);
    }

    public float getFloat(int column) throws SQLException
    {
        return resultSet.getFloat(column + 1);
    }

    public double getDouble(int column) throws SQLException
    {
        return resultSet.getDouble(column + 1);
    }

    public BigDecimal getBigDecimal(int column) throws SQLException
    {
        return resultSet.getBigDecimal(column + 1);
    }

    /** A DATE column is read as a date, a TIME column as a time, others as timestamps. */
    public DriverTimestamp getTimestamp(int column) throws SQLException
    {
        java.util.Date value;
        // The getter follows the column's declared SQL type, and any other type, including
        // TIMESTAMP, goes through getTimestamp.
        switch (getColumnType(column))
        {
            case Types.DATE:
                value = resultSet.getDate(column + 1);
                break;
            case Types.TIME:
                value = resultSet.getTime(column + 1);
                break;
            default:
                value = resultSet.getTimestamp(column + 1);
        }
        if (value == null)
            return null;
        // A Timestamp keeps its own nanosecond field. For a Date or Time the nanos come from the
        // milliseconds within the second, and floorMod keeps times before 1970 positive: a
        // getTime() of -1500 gives 500 ms, so 500000000 nanos.
        return new DriverTimestamp(value.getTime(), value instanceof Timestamp ? ((Timestamp) value).getNanos() : (int) Math.floorMod(value.getTime(), 1000L) * 1000000);
    }

    public byte[] getBytes(int column) throws SQLException
    {
        return resultSet.getBytes(column + 1);
    }
}
