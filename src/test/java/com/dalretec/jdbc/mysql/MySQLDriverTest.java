/*
 * Checks the driver entry points that need no query: the banner main prints, the driver's
 * registration with DriverManager, how the URL parser turns a URL and Properties into connection
 * settings, and how a server version string becomes a number.
 */
package com.dalretec.jdbc.mysql;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.Driver;
import java.sql.DriverManager;
import java.util.Properties;

import org.junit.Test;

public class MySQLDriverTest
{
    @Test
    public void startPrintsNameAndVersion() throws Exception
    {
        // Standard output is swapped for a buffer and put back in finally, so a failing main
        // cannot leave later output going into the buffer.
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true));
        try
        {
            MySQLDriver.main(new String[0]);
        }
        finally
        {
            System.setOut(out);
        }
        assertTrue(buf.toString(), buf.toString().startsWith("MySQL JDBC driver 1.0 "));
    }

    @Test
    public void registeredDriverTakesOnlyItsUrls() throws Exception
    {
        Driver d = DriverManager.getDriver("jdbc:dalretec:mysql://db.example");
        assertTrue(d instanceof MySQLDriver);
        assertFalse(d.acceptsURL("jdbc:dalretec:oracle://db.example"));
        // Following the JDBC contract, connect returns null rather than throwing for a URL the
        // driver does not take.
        assertNull(d.connect("jdbc:other:mysql://db.example", new Properties()));
    }

    @Test
    public void urlGivesConnectionProperties() throws Exception
    {
        Properties info = new Properties();
        info.setProperty("user", "given");
        info.setProperty("Password", "secret");
        // URL property names match case-insensitively and are stored under their canonical
        // spelling; the URL's User wins over the user given in info, while Password from info is
        // kept.
        Properties p = new MySQLURLParser().parse("jdbc:dalretec:mysql://db.example;databasename=shop;User=fromurl", info);
        assertEquals("db.example", p.getProperty("ServerName"));
        assertEquals("3306", p.getProperty("PortNumber"));
        assertEquals("shop", p.getProperty("DatabaseName"));
        assertEquals("fromurl", p.getProperty("User"));
        assertEquals("secret", p.getProperty("Password"));
        // Without a port the default 3306 is set; here 3307 comes from the URL, and a null info is
        // accepted.
        assertEquals("3307", new MySQLURLParser().parse("jdbc:dalretec:mysql://h:3307", null).getProperty("PortNumber"));
    }

    @Test
    public void serverVersionOfMariaDbIsTheOneAfterItsPrefix()
    {
        MySQLImplConnection c = new MySQLImplConnection();
        // The number is major*10000 + minor*100 + patch of the version after the 5.5.5- prefix:
        // 10, 11, 2 give 101102. A suffix after the patch is ignored, as 5.6.4-m7-log gives 50604,
        // and a bare 5.5.5 is read as itself.
        c.setServerVersion("5.5.5-10.11.2-MariaDB-1:10.11.2+maria~ubu2204");
        assertEquals(101102, c.serverVersion);
        c.setServerVersion("5.6.4-m7-log");
        assertEquals(50604, c.serverVersion);
        c.setServerVersion("5.5.5");
        assertEquals(50505, c.serverVersion);
    }
}
