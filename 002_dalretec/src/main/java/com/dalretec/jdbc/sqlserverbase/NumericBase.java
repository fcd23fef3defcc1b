/*
 * Holds a float column as a double. getValue boxes it, getDouble and getFloat return 0 for a null
 * value, and getBigDecimal converts through the double's text.
 */
package com.dalretec.jdbc.sqlserverbase;

import com.dalretec.jdbc.mysqlbase.BaseConnection;
import com.dalretec.jdbc.mysqlbase.MessageHolder;

import java.math.BigDecimal;
import java.sql.SQLException;

/**
 * A value held as a double: float.
 */
public abstract class NumericBase extends BaseData
{
    private static String footprint = "$Revision:   1.0.0.0  $";

    public double value;

    protected NumericBase(BaseConnection connection, int type)
    {
        super(connection, type);
    }

    public Object getValue() throws SQLException
    {
        return isNull() ? null : Double.valueOf(value);
    }

    public BigDecimal getBigDecimal(MessageHolder exceptions) throws SQLException
    {
        // BigDecimal.valueOf uses the double's string form, so 0.1 gives 0.1 rather than its full
        // binary expansion.
        return isNull() ? null : BigDecimal.valueOf(value);
    }

    public double getDouble(MessageHolder exceptions) throws SQLException
    {
        return isNull() ? 0D : value;
    }

    public float getFloat(MessageHolder exceptions) throws SQLException
    {
        // The cast may round, and values beyond float range become infinity.
        return isNull() ? 0F : (float) value;
    }
}
