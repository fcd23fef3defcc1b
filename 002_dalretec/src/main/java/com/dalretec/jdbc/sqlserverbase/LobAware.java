/*
 * Holds a real column as a float. getValue boxes it, getFloat and getDouble return 0 for a null
 * value, and getBigDecimal builds from the float's shortest decimal text.
 */
package com.dalretec.jdbc.sqlserverbase;

import com.dalretec.jdbc.mysqlbase.BaseConnection;
import com.dalretec.jdbc.mysqlbase.MessageHolder;

import java.math.BigDecimal;
import java.sql.SQLException;

/**
 * A value held as a float: real.
 */
public abstract class LobAware extends BaseData
{
    private static String footprint = "$Revision:   1.0.0.0  $";

    public float value;

    protected LobAware(BaseConnection connection, int type)
    {
        super(connection, type);
    }

    public Object getValue() throws SQLException
    {
        return isNull() ? null : Float.valueOf(value);
    }

    public BigDecimal getBigDecimal(MessageHolder exceptions) throws SQLException
    {
        // Going through Float.toString keeps the float's own digits: 0.1f gives 0.1, whereas
        // converting the widened double exactly would give 0.100000001490116119384765625.
        return isNull() ? null : new BigDecimal(Float.toString(value));
    }

    public float getFloat(MessageHolder exceptions) throws SQLException
    {
        return isNull() ? 0F : value;
    }

    public double getDouble(MessageHolder exceptions) throws SQLException
    {
        return isNull() ? 0D : value;
    }
}
