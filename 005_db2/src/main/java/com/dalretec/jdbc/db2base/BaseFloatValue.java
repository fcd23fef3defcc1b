package com.dalretec.jdbc.db2base;

import com.dalretec.jdbc.mysqlbase.BaseConnection;
import com.dalretec.jdbc.mysqlbase.MessageHolder;

/**
 * A REAL value kept as a float.
 */
public abstract class BaseFloatValue extends DataValueBase
{
    private static String footprint = "$Revision: #1 $";

    public float value;

    public BaseFloatValue(BaseConnection connection, int dataType)
    {
        super(6, dataType, connection);
    }

    public float getFloat(MessageHolder errors)
    {
        return value;
    }

    public Object getObject()
    {
        return nullFlag ? null : Float.valueOf(value);
    }
}
