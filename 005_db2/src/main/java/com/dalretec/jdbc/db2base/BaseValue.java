package com.dalretec.jdbc.db2base;

import com.dalretec.jdbc.mysqlbase.BaseConnection;

import java.math.BigDecimal;

/**
 * A value kept as the object its data type reads; the connection is given after it is made.
 */
public abstract class BaseValue extends DataValueBase
{
    private static String footprint = "$Revision: #1 $";

    public Object value;
    public BaseConnection connection;

    public BaseValue()
    {
        super(0, 0, null);
    }

    public void setConnection(BaseConnection connection)
    {
        this.connection = connection;
    }

    public Object getObject()
    {
        return value;
    }

    /** The object as a decimal, null for none. */
    public BigDecimal getBigDecimal()
    {
        return value == null ? null : value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
    }
}
