package com.dalretec.jdbc.mysqlbase;

import java.sql.SQLException;

/**
 * The query result set that the class creators build for a connection of kind other than 0.
 */
public class AltResultSet extends ResultSetBase
{
    private static String footprint = "$Revision:   1.0.0.0  $";

    /**
     * Leaves every field to ResultSetBase's no-argument constructor.
     */
    public AltResultSet()
    {
    }

    /**
     * Takes the same arguments as ResultSetBase and adds nothing to them.
     */
    public AltResultSet(BaseConnection connection, String sql, int type, int concurrency,
        boolean singleColumn, ResultOptions resultOpts, String[] types) throws SQLException
    {
        super(connection, sql, type, concurrency, singleColumn, resultOpts, types);
    }
}
