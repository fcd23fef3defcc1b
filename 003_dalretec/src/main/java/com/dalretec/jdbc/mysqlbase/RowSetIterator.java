/*
 * Walks a ResultSetBase's rows and reads columns by name, turning each name into an index through
 * the ColumnMapping. Either the two-argument constructor or init must run before next or
 * getString.
 */
package com.dalretec.jdbc.mysqlbase;

import java.sql.SQLException;

/**
 * Walks a result set's rows, reading columns by name through a ColumnMapping.
 */
public class RowSetIterator
{
    private static String footprint = "$Revision:   1.0.0.0  $";

    private ResultSetBase resultSet;
    private ColumnMapping columnMap;

    public RowSetIterator()
    {
    }

    public RowSetIterator(ResultSetBase rs, ColumnMapping columnMap)
    {
        init(rs, columnMap);
    }

    public void init(ResultSetBase rs, ColumnMapping columnMap)
    {
        resultSet = rs;
        this.columnMap = columnMap;
    }

    public boolean next() throws SQLException
    {
        return resultSet.next();
    }

    public String getString(String column) throws SQLException
    {
        // The name is looked up again on every call, and no index is kept between calls.
        return resultSet.getString(columnMap.findColumn(column));
    }
}
