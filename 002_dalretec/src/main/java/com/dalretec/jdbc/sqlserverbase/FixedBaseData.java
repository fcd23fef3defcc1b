/*
 * Holds tinyint, smallint and int columns in one int field. getValue boxes it as an Integer and
 * getBigDecimal converts it exactly. getInt and getLong return 0 for a null value, so callers need
 * the null flag to tell a null from a real zero.
 */
package com.dalretec.jdbc.sqlserverbase;

import com.dalretec.jdbc.mysqlbase.BaseConnection;
import com.dalretec.jdbc.mysqlbase.MessageHolder;

import java.math.BigDecimal;
import java.sql.SQLException;

/**
 * A value held as an int: tinyint, smallint and int.
 */
public abstract class FixedBaseData extends BaseData
{
    private static String footprint = "$Revision:   1.0.0.0  $";

    public int value;

    protected FixedBaseData(BaseConnection connection, int type)
    {
        super(connection, type);
    }

    public Object getValue() throws SQLException
    {
        return isNull() ? null : Integer.valueOf(value);
    }

    public BigDecimal getBigDecimal(MessageHolder exceptions) throws SQLException
    {
        return isNull() ? null : BigDecimal.valueOf(value);
    }

    public int getInt(MessageHolder exceptions) throws SQLException
    {
        return isNull() ? 0 : value;
    }

    public long getLong(MessageHolder exceptions) throws SQLException
    {
        return isNull() ? 0L : value;
    }

    public void setInt(int value)
    {
        // Clears the null flag so the getters read the stored number back.
        this.value = value;
        isNull = false;
    }
}
