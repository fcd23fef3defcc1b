/*
 * Keeps a DOUBLE as a primitive double with holder type 7, and getObject boxes it or gives null
 * while nullFlag is set.
 */
package com.dalretec.jdbc.db2base;

import com.dalretec.jdbc.mysqlbase.BaseConnection;
import com.dalretec.jdbc.mysqlbase.MessageHolder;

/**
 * A DOUBLE value kept as a double.
 */
public abstract class Db2DoubleFormatter extends DataValueBase
{
    private static String footprint = "$Revision: #1 $";

    public double value;

    public Db2DoubleFormatter(BaseConnection connection, int dataType)
    {
        super(7, dataType, connection);
    }

    /**
     * Ignores nullFlag, so a NULL gives whatever the field last held.
     */
    public double getDouble(MessageHolder errors)
    {
        return value;
    }

    public Object getObject()
    {
        return nullFlag ? null : Double.valueOf(value);
    }
}
