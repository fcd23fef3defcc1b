package com.dalretec.jdbc.mysqlbase;

import java.sql.SQLException;
import java.util.Properties;

/**
 * Reads a URL jdbc:dalretec:<subprotocol>://host[:port][;Name=value]... into connection
 * properties (ServerName, PortNumber and the named ones); properties given beside the URL are taken
 * first and the URL's override them. Property names are matched without regard to case.
 */
public abstract class BaseURLParser
{
    private static String footprint = "$Revision:   1.0.0.0  $";

    public static final String PREFIX = "jdbc:dalretec:";

    /** The subprotocol this parser takes; null for any. */
    protected abstract String getSubprotocol();

    protected abstract int getDefaultPort();

    /** The property names in the form the driver reads them. */
    protected String[] getPropertyNames()
    {
        return new String[] {"ServerName", "PortNumber", "DatabaseName", "User", "Password"};
    }

    public String getURLForm()
    {
        return PREFIX + (getSubprotocol() != null ? getSubprotocol() : "<driver>")
            + "://host[:port][;DatabaseName=db][;User=user][;Password=password][;Name=value]...";
    }

    public boolean accepts(String url)
    {
        // The prefix is matched ignoring case, so "JDBC:DALRETEC:" is accepted too.
        if (!url.regionMatches(true, 0, PREFIX, 0, PREFIX.length()))
            return false;
        int slashes = url.indexOf("://", PREFIX.length());
        if (slashes < 0)
            return false;
        // The subprotocol is the text between the prefix and the first "://" after it, compared
        // ignoring case.
        return getSubprotocol() == null
            || url.substring(PREFIX.length(), slashes).equalsIgnoreCase(getSubprotocol());
    }

    public Properties parse(String url, Properties info) throws SQLException
    {
        if (!accepts(url))
            throw new SQLException("Not a URL of this driver: " + url + " (the form is " + getURLForm() + ")", "08001");
        Properties props = new Properties();
        // The default port goes in first, so both the given properties and a :port in the URL
        // override it.
        props.setProperty("PortNumber", Integer.toString(getDefaultPort()));
        if (info != null)
            for (String name : info.stringPropertyNames())
                props.setProperty(canonical(name), info.getProperty(name));
        // The prefix holds no "://", so this is the same "://" that accepts found.
        String rest = url.substring(url.indexOf("://") + 3);
        // a ';' inside parentheses (SpyAttributes=(log=(file)spy.log;timestamp=yes)) does not split
        String[] parts = rest.split(";(?![^()]*(?:\\([^()]*\\)[^()]*)*\\))");
        String host = parts[0];
        int colon = host.lastIndexOf(':');
        // Only a colon after any ']' marks a port, so the colons of a bracketed IPv6 host stay in
        // it: "[::1]:3306" gives host ::1 and port 3306.
        if (colon > 0 && host.indexOf(']') < colon)
        {
            props.setProperty("PortNumber", host.substring(colon + 1));
            host = host.substring(0, colon);
        }
        if (host.startsWith("[") && host.endsWith("]"))
            host = host.substring(1, host.length() - 1);
        // An empty host leaves ServerName as the given properties set it, or unset.
        if (host.length() > 0)
            props.setProperty("ServerName", host);
        for (int i = 1; i < parts.length; i++)
        {
            int eq = parts[i].indexOf('=');
            // Names are trimmed and values kept as written. A later duplicate name replaces an
            // earlier one, and empty parts, such as those from ";;" or a trailing ';', are
            // skipped.
            if (eq > 0)
                props.setProperty(canonical(parts[i].substring(0, eq).trim()), parts[i].substring(eq + 1));
            else if (parts[i].trim().length() > 0)
                throw new SQLException("Bad URL property \"" + parts[i] + "\" in " + url, "08001");
        }
        try
        {
            // The port is checked once, after all overrides, so a bad port from info, from the URL
            // or from getDefaultPort fails alike with 08001.
            Integer.parseInt(props.getProperty("PortNumber"));
        }
        catch (NumberFormatException e)
        {
            throw new SQLException("Bad port number in " + url, "08001");
        }
        return props;
    }

    /** "user" and "password" (as DriverManager.getConnection(url, user, password) gives them) too. */
    private String canonical(String name)
    {
        for (String known : getPropertyNames())
            if (known.equalsIgnoreCase(name))
                return known;
        return name;
    }
}
