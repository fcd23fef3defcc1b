package com.dalretec.jdbcx.mysqlbase;

import com.dalretec.jdbc.mysqlbase.MessageHolder;

/**
 * What the handles of one pooled connection share: the pooled connection and its error factory.
 */
public class ParameterList
{
    private static String footprint = "$Revision:   1.0.0.0  $";

    public PooledConnectionHolder pooledConnection;
    public MessageHolder messageHolder;

    public ParameterList()
    {
    }

    public ParameterList(PooledConnectionHolder pooledConnection, MessageHolder messageHolder)
    {
        init(pooledConnection, messageHolder);
    }

    public void init(PooledConnectionHolder pooledConnection, MessageHolder messageHolder)
    {
        this.pooledConnection = pooledConnection;
        this.messageHolder = messageHolder;
    }
}
