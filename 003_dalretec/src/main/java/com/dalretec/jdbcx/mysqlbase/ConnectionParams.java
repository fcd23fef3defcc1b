package com.dalretec.jdbcx.mysqlbase;


/**
 * The properties an XA or pooled connection is opened with.
 */
public class ConnectionParams
{
    private static String footprint = "$Revision:   1.0.0.0  $";

    /**
     * isSameRM compares the ServerName and PortNumber entries of this to tell resource managers
     * apart.
     */
    public java.util.Properties properties;
}
