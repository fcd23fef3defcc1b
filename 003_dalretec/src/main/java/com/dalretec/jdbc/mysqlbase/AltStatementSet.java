package com.dalretec.jdbc.mysqlbase;

import java.sql.SQLException;

/**
 * The statement's result set that the class creators build for a connection of kind other than 0.
 */
public class AltStatementSet extends QueryResultSet
{
    private static String footprint = "$Revision:   1.0.0.0  $";

    public AltStatementSet()
    {
    }

    /**
     * Passes straight to QueryResultSet; this class adds no behaviour of its own.
     */
    public AltStatementSet(RowSet rowSet, ResultOptions resultOpts, ColumnSource src) throws SQLException
    {
        super(rowSet, resultOpts, src);
    }
}
