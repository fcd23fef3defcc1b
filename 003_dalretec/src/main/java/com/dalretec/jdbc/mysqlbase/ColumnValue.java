package com.dalretec.jdbc.mysqlbase;

import java.sql.SQLException;

/**
 * One value of a client-side result, built from an object and the type code it is held as.
 */
public class ColumnValue extends ResultValue
{
    private static String footprint = "$Revision:   1.0.0.0  $";

    /**
     * The constructor is private, so every ColumnValue is made by of and has its value set.
     */
    private ColumnValue(BaseConnection connection)
    {
        super(connection);
    }


    public static ColumnValue of(int type, Object value, BaseConnection connection) throws SQLException
    {
        ColumnValue columnValue = new ColumnValue(connection);
        // setObjectOfType may throw, and then no ColumnValue is returned.
        columnValue.setObjectOfType(type, value);
        return columnValue;
    }
}
