package com.dalretec.jdbcx.mysqlbase;

import com.dalretec.jdbc.mysqlbase.BaseConnection;

import java.sql.SQLException;

/**
 * An XA connection: the parameters it was opened with and its physical connection.
 */
public class XADriverConnection
{
    private static String footprint = "$Revision:   1.0.0.0  $";

    public ConnectionParams connectionParams;
    public BaseConnection connection;

    public XADriverConnection()
    {
    }

    public XADriverConnection(ConnectionParams connectionParams, BaseConnection connection) throws SQLException
    {
        init(connectionParams, connection);
    }

    public void init(ConnectionParams connectionParams, BaseConnection connection) throws SQLException
    {
        this.connectionParams = connectionParams;
        this.connection = connection;
    }
}
