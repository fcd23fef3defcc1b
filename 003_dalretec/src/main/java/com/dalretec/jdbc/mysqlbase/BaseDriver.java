/*
 * Implements the JDBC Driver contract for a family of drivers whose subclasses register an
 * instance with DriverManager. Each URL-related method gets this driver's name from DriverUtil,
 * builds a URL parser for that name and asks it whether a URL is accepted or which properties it
 * yields. connect chains acceptance, parsing, getting a connection object for this driver, opening
 * it with the properties and wrapping it in SpyConnection.
 */
package com.dalretec.jdbc.mysqlbase;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * The JDBC driver. A driver class names itself <Name>Driver in package com.dalretec.jdbc.<name>;
 * toString keeps Object's form (package.<Name>Driver@hash), from which DriverUtil takes the name
 * that the URL parser, the connection class and the messages are found by.
 */
public abstract class BaseDriver implements Driver
{
    private static String footprint = "$Revision:   1.0.0.0  $";

    public static final int MAJOR_VERSION = 1;
    public static final int MINOR_VERSION = 0;

    protected static void registerDriver(BaseDriver driver)
    {
        try
        {
            DriverManager.registerDriver(driver);
        }
        catch (SQLException e)
        {
            // The checked SQLException is rethrown as an unchecked error, so registerDriver
            // declares no checked exception to its callers.
            throw new ExceptionInInitializerError(e);
        }
    }

    /** Run as a program: tells what the driver is. Needs no server. */
    protected static void runStandalone(BaseDriver driver)
    {
        // Prints two lines, e.g. "<name> JDBC driver 1.0 (<class>), JDBC 4.2, running on Java
        // <version>" and then the URL form the parser describes.
        System.out.println(DriverUtil.getDriverName(driver) + " JDBC driver " + MAJOR_VERSION + "."
            + MINOR_VERSION + " (" + driver.getClass().getName() + "), JDBC "
            + "4.2, running on Java " + com.dalretec.mysqlutil.VersionUtil.getJavaVersion());
        System.out.println("URL: " + DriverUtil.createUrlParser(DriverUtil.getDriverName(driver)).getURLForm());
    }

    public boolean acceptsURL(String url) throws SQLException
    {
        // A null URL is rejected here before the parser sees it; a new parser is built on every
        // call.
        return url != null && DriverUtil.createUrlParser(DriverUtil.getDriverName(this)).accepts(url);
    }

    /** Null for a URL of another driver, as DriverManager expects. */
    public Connection connect(String url, Properties info) throws SQLException
    {
        if (!acceptsURL(url))
            return null;
        Properties props = DriverUtil.createUrlParser(DriverUtil.getDriverName(this)).parse(url, info);
        // Set after parsing, so this overrides any "URL" property that came from info or from the
        // URL text.
        props.setProperty("URL", url);
        BaseConnection connection = DriverUtil.connectionFor(this);
        // Checked before open so that a missing implementation fails with SQLState 08001 and no
        // open is tried.
        if (connection.implConnection == null)
            throw new SQLException("The " + connection.url + " connection class cannot be loaded.", "08001");
        connection.open(props);
        // The caller gets the wrapper, not the connection itself, and the wrapper is given the
        // same properties.
        return com.dalretec.jdbcspymysql.SpyConnection.wrap(connection, props);
    }

    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) throws SQLException
    {
        // Unlike connect, a URL the parser rejects makes this throw SQLException instead of
        // returning null.
        Properties props = DriverUtil.createUrlParser(DriverUtil.getDriverName(this)).parse(url, info);
        String[] names = {"ServerName", "PortNumber", "DatabaseName", "User", "Password"};
        DriverPropertyInfo[] result = new DriverPropertyInfo[names.length];
        for (int i = 0; i < names.length; i++)
        {
            result[i] = new DriverPropertyInfo(names[i], props.getProperty(names[i]));
            // Only ServerName (index 0) is marked required; a property that was never given gets a
            // null value, while PortNumber shows the parser's default port when the URL has none.
            result[i].required = i == 0;
        }
        return result;
    }

    public int getMajorVersion()
    {
        return MAJOR_VERSION;
    }

    public int getMinorVersion()
    {
        return MINOR_VERSION;
    }

    public boolean jdbcCompliant()
    {
        return false;
    }

    public Logger getParentLogger() throws SQLFeatureNotSupportedException
    {
        // SQLState 0A000 marks a feature that is not supported.
        throw new SQLFeatureNotSupportedException("getParentLogger", "0A000");
    }
}
