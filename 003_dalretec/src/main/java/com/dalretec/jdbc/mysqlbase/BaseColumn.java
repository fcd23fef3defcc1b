package com.dalretec.jdbc.mysqlbase;

import com.dalretec.mysqlutil.CharsetInfo;

import java.sql.SQLException;

/**
 * What a result set knows of one of its columns; a driver's column class fills the fields in from
 * the server's description and ObjectHolder reports them as ResultSetMetaData.
 */
public class BaseColumn
{
    private static String footprint = "$Revision:   1.0.0.0  $";

    public String columnLabel, schemaName, resultCatalogName, resultTableName, resultColumnName;
    public String typeName;
    public int sqlType, precision, scale, displaySize, nullable, dataCategory;
    /** The value type the rows hold for this column (ResultValue's codes: 8 decimal, 10 string, ...). */
    public int internalType;
    public boolean currency, searchable, writable, readOnly, signed, autoIncrement, caseSensitive;
    /** False once the values show the column has no fixed scale (floating point). */
    public boolean hasScale = true;
    public CharsetInfo charsetInfo;

    /**
     * The base answer is just the field the column class filled in.
     */
    public boolean isCaseSensitive() throws SQLException
    {
        return caseSensitive;
    }

    public String getCharset()
    {
        // No charset by default. charsetInfo is not consulted here, so a column class that knows
        // one overrides this.
        return null;
    }
}
