package com.dalretec.jdbc.mysqlbase;

import java.util.Properties;

/**
 * The MySQL connection as the shared classes see it: DriverConnection with the connection
 * properties it was opened with, which the row writers are configured from.
 */
public abstract class MySQLConnectionBase extends DriverConnection
{
    private static String footprint = "$Revision:   1.0.0.0  $";

    /**
     * The properties start empty rather than null, so they can be read before any are set.
     */
    public Properties settings = new Properties();
}
