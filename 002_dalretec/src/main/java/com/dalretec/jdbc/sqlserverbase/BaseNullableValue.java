/*
 * Holds a bit column as a byte and answers the typed getters from it: getValue gives a Boolean,
 * getBigDecimal and getString give the byte's number, and getBoolean gives false for a null value.
 * setBoolean stores 1 or 0 and clears the null flag.
 */
package com.dalretec.jdbc.sqlserverbase;

import com.dalretec.jdbc.mysqlbase.BaseConnection;
import com.dalretec.jdbc.mysqlbase.MessageHolder;

import java.math.BigDecimal;
import java.sql.SQLException;

/**
 * A bit value held as a byte: 0 is false, anything else true.
 */
public abstract class BaseNullableValue extends BaseData
{
    private static String footprint = "$Revision:   1.0.0.0  $";

    public byte value;

    protected BaseNullableValue(BaseConnection connection, int type)
    {
        super(connection, type);
    }

    public Object getValue() throws SQLException
    {
        return isNull() ? null : Boolean.valueOf(value != 0);
    }

    public boolean getBoolean(MessageHolder exceptions) throws SQLException
    {
        return !isNull() && value != 0;
    }

    public BigDecimal getBigDecimal(MessageHolder exceptions) throws SQLException
    {
        return isNull() ? null : BigDecimal.valueOf(value);
    }

    public String getString() throws SQLException
    {
        // The byte is widened as signed, so a stored 0xFF reads as "-1" here while getValue gives
        // true.
        return isNull() ? null : Integer.toString(value);
    }

    public void setBoolean(boolean value)
    {
        this.value = (byte) (value ? 1 : 0);
        isNull = false;
    }
}
