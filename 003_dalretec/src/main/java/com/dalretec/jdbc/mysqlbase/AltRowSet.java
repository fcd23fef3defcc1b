package com.dalretec.jdbc.mysqlbase;

import java.sql.SQLException;

/**
 * The row set the class creators build for a connection of kind other than 0.
 */
public class AltRowSet extends RowSet
{
    private static String footprint = "$Revision:   1.0.0.0  $";

    public AltRowSet()
    {
    }

    /**
     * Passes straight to RowSet; this class adds no state of its own.
     */
    public AltRowSet(BaseConnection connection, int resultSetType, int resultConcur) throws SQLException
    {
        super(connection, resultSetType, resultConcur);
    }
}
