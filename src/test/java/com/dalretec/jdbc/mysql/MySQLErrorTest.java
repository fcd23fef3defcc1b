/*
 * Checks that errors sent by the server reach the caller as SQLExceptions that carry the server's
 * error number, SQL state and message text.
 */
package com.dalretec.jdbc.mysql;

import static org.junit.Assert.*;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.Test;

public class MySQLErrorTest
{
    @Test
    public void wrongPasswordGivesTheServersMessage()
    {
        try
        {
            // 1045 with state 28000 is the server's access denied error for a failed login.
            DriverManager.getConnection(MySQLServer.url(""), MySQLServer.setting("user", "test"), "not-the-password");
            fail("logged in with a wrong password");
        }
        catch (SQLException e)
        {
            assertEquals(1045, e.getErrorCode());
            assertEquals("28000", e.getSQLState());
            assertTrue(e.getMessage(), e.getMessage().startsWith("Access denied for user"));
        }
    }

    @Test
    public void badSqlGivesTheServersMessageAndTheConnectionGoesOn() throws SQLException
    {
        try (Connection c = MySQLServer.connect(""); Statement s = c.createStatement())
        {
            try
            {
                // The misspelt keyword draws syntax error 1064; the same statement is then used
                // again to show that the connection still works after a server error.
                s.executeQuery("SELEC 1");
                fail("bad SQL ran");
            }
            catch (SQLException e)
            {
                assertEquals(1064, e.getErrorCode());
                assertEquals("42000", e.getSQLState());
                assertTrue(e.getMessage(), e.getMessage().contains("near 'SELEC 1'"));
            }
            ResultSet rs = s.executeQuery("SELECT 5");
            assertTrue(rs.next());
            assertEquals(5, rs.getInt(1));
        }
    }
}
