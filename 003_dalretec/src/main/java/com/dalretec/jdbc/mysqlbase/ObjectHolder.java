/*
 * Answers JDBC column questions for one result from a BaseColumn array that init receives as a
 * plain Object and casts, so any other object fails there with ClassCastException. Each per-column
 * getter first passes its 1-based index through column, which rejects indexes outside 1..count
 * with SQLState 07009, and then reads a field of that BaseColumn. Scale alone is gathered for all
 * columns at once into a cached array; invalidate drops that cache so the next getScale rebuilds
 * it from the columns as they are then.
 */
package com.dalretec.jdbc.mysqlbase;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;

/**
 * ResultSetMetaData over the columns (a BaseColumn[]) of one result. Precision and scale are read
 * from the columns once; invalidate makes them read again after a column changed.
 */
public class ObjectHolder extends WrapperSupport implements ResultSetMetaData
{
    private static String footprint = "$Revision:   1.0.0.0  $";

    private BaseColumn[] columns;
    private MessageHolder exceptions;
    private int[] scales;

    /**
     * The no-argument form leaves columns unset, so init must run before any getter, since each of
     * them reads columns.length.
     */
    public ObjectHolder()
    {
    }

    /**
     * Same as calling the empty constructor and then init with these two arguments.
     */
    public ObjectHolder(Object object, MessageHolder messageHolder)
    {
        init(object, messageHolder);
    }

    public void init(Object object, MessageHolder messageHolder)
    {
        columns = (BaseColumn[]) object;
        exceptions = messageHolder;
    }

    public void invalidate()
    {
        scales = null;
    }

    /**
     * Turns the 1-based JDBC index into an array slot: with 3 columns, index 0 or 4 throws 07009
     * and index 3 returns columns[2].
     */
    private BaseColumn column(int i) throws SQLException
    {
        if (i < 1 || i > columns.length)
            throw new SQLException("Column index " + i + " is out of range (1 to " + columns.length + ").", "07009");
        return columns[i - 1];
    }

    public int getColumnCount() { return columns.length; }

    public boolean isAutoIncrement(int i) throws SQLException { return column(i).autoIncrement; }

    public boolean isCaseSensitive(int i) throws SQLException { return column(i).isCaseSensitive(); }

    public boolean isSearchable(int i) throws SQLException { return column(i).searchable; }

    public boolean isCurrency(int i) throws SQLException { return column(i).currency; }

    public int isNullable(int i) throws SQLException { return column(i).nullable; }

    public boolean isSigned(int i) throws SQLException { return column(i).signed; }

    public int getColumnDisplaySize(int i) throws SQLException { return column(i).displaySize; }

    public String getColumnLabel(int i) throws SQLException { return column(i).columnLabel; }

    /**
     * Gives the column's result name when it has one, and falls back to the label when that name
     * is null.
     */
    public String getColumnName(int i) throws SQLException
    {
        BaseColumn c = column(i);
        return c.resultColumnName != null ? c.resultColumnName : c.columnLabel;
    }

    public String getSchemaName(int i) throws SQLException { return ""; }

    public int getPrecision(int i) throws SQLException { return column(i).precision; }

    /**
     * column(i) is called first only for its range check, so a bad index throws before the cache
     * is built or read.
     */
    public int getScale(int i) throws SQLException
    {
        column(i);
        if (scales == null)
        {
            // One pass fills every slot, and columns without a scale get 0; later calls read the
            // array until invalidate clears it.
            scales = new int[columns.length];
            for (int k = 0; k < columns.length; k++)
                scales[k] = columns[k].hasScale ? columns[k].scale : 0;
        }
        return scales[i - 1];
    }

    public String getTableName(int i) throws SQLException
    {
        // A null table name is reported as an empty string; the schema and catalog getters below
        // do the same.
        String t = column(i).resultTableName;
        return t != null ? t : "";
    }

    /** MySQL's databases are JDBC catalogs. */
    public String getCatalogName(int i) throws SQLException
    {
        String s = column(i).schemaName;
        return s != null ? s : "";
    }

    public int getColumnType(int i) throws SQLException { return column(i).sqlType; }

    public String getColumnTypeName(int i) throws SQLException { return column(i).typeName; }

    public boolean isReadOnly(int i) throws SQLException { return column(i).readOnly; }

    public boolean isWritable(int i) throws SQLException { return column(i).writable; }

    public boolean isDefinitelyWritable(int i) throws SQLException { return false; }

    /**
     * Maps the column's SQL type to a Java class name; "[B" is the JVM name of byte[], and every
     * type not listed here reports java.lang.String.
     */
    public String getColumnClassName(int i) throws SQLException
    {
        switch (column(i).sqlType)
        {
            case Types.TINYINT: case Types.SMALLINT: case Types.INTEGER: return "java.lang.Integer";
            case Types.BIGINT: return "java.lang.Long";
            case Types.DECIMAL: case Types.NUMERIC: return "java.math.BigDecimal";
            case Types.REAL: return "java.lang.Float";
            case Types.FLOAT: case Types.DOUBLE: return "java.lang.Double";
            case Types.BIT: case Types.BOOLEAN: return "java.lang.Boolean";
            case Types.DATE: return "java.sql.Date";
            case Types.TIME: return "java.sql.Time";
            case Types.TIMESTAMP: return "java.sql.Timestamp";
            case Types.BINARY: case Types.VARBINARY: case Types.LONGVARBINARY: return "[B";
            default: return "java.lang.String";
        }
    }
}
