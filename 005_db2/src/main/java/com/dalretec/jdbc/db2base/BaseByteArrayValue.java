package com.dalretec.jdbc.db2base;

import com.dalretec.jdbc.mysqlbase.BaseConnection;

import java.sql.SQLException;
import java.util.Arrays;

/**
 * A value kept as the bytes it is sent in, read into a buffer of a fixed capacity.
 */
public abstract class BaseByteArrayValue extends DataValueBase
{
    private static String footprint = "$Revision: #1 $";

    public byte[] bytes;

    /** How many bytes of the buffer the value fills. */
    public int byteLength;

    public BaseByteArrayValue(BaseConnection connection, int dataType, int capacity)
    {
        super(2, dataType, connection);
        bytes = new byte[capacity];
    }

    /** The bytes the value fills, or null for SQL NULL. */
    public Object getObject() throws SQLException
    {
        return isNull() ? null : Arrays.copyOf(bytes, byteLength);
    }
}
