package com.dalretec.jdbcx.mysqlbase;

import com.dalretec.jdbc.mysqlbase.BaseConnection;

/**
 * A pooled connection: the physical connection that its handles are made over.
 */
public class PooledConnectionHolder
{
    private static String footprint = "$Revision:   1.0.0.0  $";

    public BaseConnection connection;

    public PooledConnectionHolder()
    {
    }

    public PooledConnectionHolder(BaseConnection connection)
    {
        init(connection);
    }

    public void init(BaseConnection connection)
    {
        this.connection = connection;
    }
}
