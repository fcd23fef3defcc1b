/*
 * Wraps a collection datum as a java.sql.Array. Type queries go to the datum. getArray turns each
 * element accessor into a Java object of the base type, using the connection and its error
 * factory. The type maps are ignored, the ResultSet views throw a not-supported SQLException, and
 * free clears the datum.
 */
package com.dalretec.jdbc.oraclebase;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Map;

/**
 * A collection value as a java.sql.Array: the elements of the datum as Java objects of the
 * element type.
 */
public class ArrayValue implements java.sql.Array {
    private static String footprint = "$Revision:   1.0.0.0  $";

    private BaseConnection connection;
    private CompositeDatum datum;

    public ArrayValue(BaseConnection connection, CompositeDatum datum) {
        this.connection = connection;
        this.datum = datum;
    }

    /** The collection value itself, for a bind. */
    public CompositeDatum getDatum() {
        return datum;
    }

    public String getBaseTypeName() throws SQLException {
        return typeName(datum.getBaseType());
    }

    /**
     * JDBCType.valueOf throws IllegalArgumentException for a code with no enum constant, so such
     * codes are reported as "OTHER".
     */
    private static String typeName(int sqlType) {
        try {
            return java.sql.JDBCType.valueOf(sqlType).getName();
        } catch (IllegalArgumentException e) {
            return "OTHER";
        }
    }

    public int getBaseType() throws SQLException {
        return datum.getBaseType();
    }

    public Object getArray() throws SQLException {
        // Integer.MAX_VALUE is cut to the number of available elements in getArray(long, int), so
        // this returns every element.
        return getArray(1, Integer.MAX_VALUE);
    }

    public Object getArray(Map<String, Class<?>> map) throws SQLException {
        return getArray();
    }

    /** count elements from the 1-based index, as Java objects; null elements stay null. */
    public Object getArray(long index, int count) throws SQLException {
        Object[] elements = datum.toObjectArray();
        // The start is clamped to the array. An index of 0 or below starts at the first element,
        // and an index past the end gives an empty array. For example, with 5 elements, index 4
        // and count 10 give from 3 and n = min(10, 2) = 2, which are the 4th and 5th elements.
        int from = (int) Math.min(Math.max(index - 1, 0), elements.length);
        int n = Math.min(count, elements.length - from);
        Object[] values = new Object[n];
        for (int i = 0; i < n; i++) {
            BaseAccessor e = (BaseAccessor) elements[from + i];
            // The error factory held by the connection is cast to Binder. The element's 0-based
            // position is passed on as the index.
            values[i] = e == null || e.isNull ? null
                    : e.getObject(datum.getBaseType(), 0, from + i, connection, (Binder) connection.exceptions);
        }
        return values;
    }

    public Object getArray(long index, int count, Map<String, Class<?>> map) throws SQLException {
        return getArray(index, count);
    }

    public ResultSet getResultSet() throws SQLException {
        // SQLSTATE 0A000 means feature not supported. Every getResultSet overload ends here.
        throw new SQLFeatureNotSupportedException("Array.getResultSet is not supported yet.", "0A000");
    }

    public ResultSet getResultSet(Map<String, Class<?>> map) throws SQLException {
        return getResultSet();
    }

    public ResultSet getResultSet(long index, int count) throws SQLException {
        return getResultSet();
    }

    public ResultSet getResultSet(long index, int count, Map<String, Class<?>> map) throws SQLException {
        return getResultSet();
    }

    /**
     * This clears the datum itself, which getDatum also hands out for binds.
     */
    public void free() throws SQLException {
        datum.clear();
    }
}
