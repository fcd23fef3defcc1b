package com.dalretec.jdbc.mysql;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * The MariaDB server the tests run against: system properties mysql.host, mysql.port, mysql.user,
 * mysql.password, mysql.database, else the environment variables MYSQL_HOST, ..., else
 * 127.0.0.1:3306, test/test, database test (as .ci/run sets it up).
 */
public final class MySQLServer
{
    /**
     * A system property wins over the environment; the environment name is upper-cased, so "host"
     * looks up MYSQL_HOST.
     */
    public static String setting(String name, String dflt)
    {
        String v = System.getProperty("mysql." + name);
        if (v == null)
            v = System.getenv("MYSQL_" + name.toUpperCase());
        return v != null ? v : dflt;
    }

    public static String url(String extra)
    {
        // extra is added as it stands after DatabaseName, so it must be empty or start with ';',
        // as ";InOrderColumnAccess=true" does.
        return "jdbc:dalretec:mysql://" + setting("host", "127.0.0.1") + ":" + setting("port", "3306")
            + ";DatabaseName=" + setting("database", "test") + extra;
    }

    public static Connection connect(String extra) throws SQLException
    {
        return DriverManager.getConnection(url(extra), setting("user", "test"), setting("password", "test"));
    }
}
