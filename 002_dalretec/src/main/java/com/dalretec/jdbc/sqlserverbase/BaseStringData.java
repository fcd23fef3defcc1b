/*
 * Holds a character column as a String; getString and getValue return it, or null when isNull()
 * holds.
 */
package com.dalretec.jdbc.sqlserverbase;

import com.dalretec.jdbc.mysqlbase.BaseConnection;

import java.sql.SQLException;

/**
 * A character value held as a String (varchar).
 */
public abstract class BaseStringData extends BaseData
{
    private static String footprint = "$Revision:   1.0.0.0  $";

    public String value;
    public final int maxLength;

    protected BaseStringData(BaseConnection connection, int type, int maxLength)
    {
        super(connection, type);
        this.maxLength = maxLength;
    }

    public String getString() throws SQLException
    {
        return isNull() ? null : value;
    }

    public Object getValue() throws SQLException
    {
        return getString();
    }

    public void setString(String value)
    {
        this.value = value;
        // Passing null marks the value null, so later reads give null rather than a stale string.
        isNull = value == null;
    }
}
