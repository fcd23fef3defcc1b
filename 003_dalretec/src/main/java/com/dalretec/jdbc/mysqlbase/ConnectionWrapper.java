package com.dalretec.jdbc.mysqlbase;

import java.sql.Connection;

/**
 * Holds the connection that a pooled connection hands out.
 */
public class ConnectionWrapper
{
    private static String footprint = "$Revision:   1.0.0.0  $";

    public Connection connection;

    /**
     * connection stays null until init is called.
     */
    public ConnectionWrapper()
    {
    }

    public ConnectionWrapper(Connection conn)
    {
        init(conn);
    }

    public void init(Connection conn)
    {
        connection = conn;
    }
}
