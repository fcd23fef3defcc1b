package com.dalretec.jdbc.mysqlbase;

import java.math.BigDecimal;
import java.sql.SQLException;

/**
 * The rows a bulk load reads, one at a time. Columns are numbered from 0. A row that cannot be
 * read at all gives an SQLException with the SQL state "ParserError", which ends the load; a
 * value that cannot be given as the type asked for gives another SQLException, and only its row
 * fails.
 */
public interface RowSource
{
    /** Moves to the next row; false when there is none. */
    boolean next() throws SQLException;

    /**
     * Valid column indexes run from 0 to this count less one.
     */
    int getColumnCount() throws SQLException;

    /** The java.sql.Types type of the column. */
    int getColumnType(int column) throws SQLException;

    /**
     * The way to tell NULL apart, since a primitive getter's return cannot show it.
     */
    boolean isNull(int column) throws SQLException;

    String getString(int column) throws SQLException;

    boolean getBoolean(int column) throws SQLException;

    byte getByte(int column) throws SQLException;

    short getShort(int column) throws SQLException;

    int getInt(int column) throws SQLException;

    long getLong(int column) throws SQLException;

    float getFloat(int column) throws SQLException;

    double getDouble(int column) throws SQLException;

    BigDecimal getBigDecimal(int column) throws SQLException;

    /** A date, time or timestamp value; a time is on 1970-01-01, a date at midnight. */
    DriverTimestamp getTimestamp(int column) throws SQLException;

    byte[] getBytes(int column) throws SQLException;
}
