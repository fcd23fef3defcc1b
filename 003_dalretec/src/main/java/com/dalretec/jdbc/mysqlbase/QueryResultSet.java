package com.dalretec.jdbc.mysqlbase;

import java.sql.SQLException;

/**
 * The result set a statement hands out for one of its results: the rows of a RowSet under the
 * statement's options. A ColumnSource, when given, is a result made on the client.
 */
public class QueryResultSet extends ResultSetBase
{
    private static String footprint = "$Revision:   1.0.0.0  $";

    public ColumnSource clientSource;

    public QueryResultSet()
    {
    }

    public QueryResultSet(RowSet rowSet, ResultOptions resultOpts, ColumnSource src) throws SQLException
    {
        init(rowSet, resultOpts, src);
    }

    public void init(RowSet rowSet, ResultOptions resultOpts, ColumnSource src) throws SQLException
    {
        // setRows comes first. It fills the rows, connection, options, metadata and column mapping
        // from rowSet, and null options become defaults.
        setRows(rowSet, resultOpts);
        clientSource = src;
    }
}
