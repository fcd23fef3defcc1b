package com.dalretec.jdbc.sqlserverbase;

import com.dalretec.jdbc.mysqlbase.BaseConnection;

import java.sql.SQLException;

/**
 * A character value held as the first count characters of buffer (char, nchar, nvarchar).
 */
public abstract class BaseCharValue extends BaseData
{
    private static String footprint = "$Revision:   1.0.0.0  $";

    public char[] buffer;
    public int count;

    protected BaseCharValue(BaseConnection connection, int type, int length)
    {
        super(connection, type);
        buffer = new char[length];
    }

    public String getString() throws SQLException
    {
        return isNull() ? null : new String(buffer, 0, count);
    }

    public Object getValue() throws SQLException
    {
        return getString();
    }
}
