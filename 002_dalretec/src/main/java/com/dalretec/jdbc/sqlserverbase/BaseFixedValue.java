package com.dalretec.jdbc.sqlserverbase;

import com.dalretec.jdbc.mysqlbase.BaseConnection;
import com.dalretec.jdbc.mysqlbase.MessageHolder;

import java.math.BigDecimal;
import java.sql.SQLException;

/**
 * A value held as a long: bigint.
 */
public abstract class BaseFixedValue extends BaseData
{
    private static String footprint = "$Revision:   1.0.0.0  $";

    public long value;

    protected BaseFixedValue(BaseConnection connection, int type)
    {
        super(connection, type);
    }

    public Object getValue() throws SQLException
    {
        return isNull() ? null : Long.valueOf(value);
    }

    public BigDecimal getBigDecimal(MessageHolder exceptions) throws SQLException
    {
        return isNull() ? null : BigDecimal.valueOf(value);
    }

    public long getLong(MessageHolder exceptions) throws SQLException
    {
        return isNull() ? 0L : value;
    }
}
