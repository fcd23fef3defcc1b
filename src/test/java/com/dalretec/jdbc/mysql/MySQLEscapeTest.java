/*
 * Runs JDBC escape syntax through the driver and checks what the server returns: scalar functions
 * in {fn}, date and timestamp literals, LIKE escape characters, procedure calls in {call}, and an
 * error for a CONVERT target the driver does not map.
 */
package com.dalretec.jdbc.mysql;

import static org.junit.Assert.*;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;

import org.junit.Test;

public class MySQLEscapeTest
{
    /**
     * Runs the query and moves to its first row, failing the test if there is none.
     */
    private static ResultSet row(Statement s, String sql) throws SQLException
    {
        ResultSet rs = s.executeQuery(sql);
        assertTrue(rs.next());
        return rs;
    }

    @Test
    public void escapesRunOnTheServer() throws SQLException
    {
        try (Connection c = MySQLServer.connect(""); Statement s = c.createStatement())
        {
            ResultSet rs = row(s, "SELECT {fn CONVERT('42', SQL_INTEGER)}, {fn CONVERT(7, SQL_VARCHAR)},"
                + " {fn CONVERT('2024-01-02 10:00', SQL_DATE)}, {fn LOCATE_2('b', 'abc')}, {fn UCASE('x')}");
            assertEquals(42, rs.getInt(1));
            // getObject must give the String "7", so CONVERT to SQL_VARCHAR yields a character
            // type.
            assertEquals("7", rs.getObject(2));
            assertEquals(java.sql.Date.valueOf("2024-01-02"), rs.getObject(3));
            assertEquals(2, rs.getInt(4));
            assertEquals("X", rs.getString(5));

            rs = row(s, "SELECT {d '2024-01-02'}, {ts '2024-01-02 03:04:05.5'}");
            assertEquals(java.sql.Date.valueOf("2024-01-02"), rs.getObject(1));
            assertEquals(Timestamp.valueOf("2024-01-02 03:04:05.5"), rs.getObject(2));

            // With '!' as the escape, !_ matches only a literal underscore, so 'axb' fails; the
            // Java text \\ is one backslash, so the third case makes backslash the escape
            // character.
            rs = row(s, "SELECT 'a_b' LIKE 'a!_b' {escape '!'}, 'axb' LIKE 'a!_b' {escape '!'}, 'a_b' LIKE 'a\\_b' {escape '\\'}");
            assertTrue(rs.getBoolean(1));
            assertFalse(rs.getBoolean(2));
            assertTrue(rs.getBoolean(3));
        }
    }

    @Test
    public void convertCastsToCharAndTimestampAndGivesSmallIntegersAsNumbers() throws SQLException
    {
        try (Connection c = MySQLServer.connect(""); Statement s = c.createStatement())
        {
            // Comparing 9 < 10 is true only if both CONVERTs give numbers; compared as text, '9'
            // sorts after '10' and the result would be false.
            ResultSet rs = row(s, "SELECT {fn CONVERT('2024-01-02 10:00', SQL_TIMESTAMP)}, {fn CONVERT(65, SQL_CHAR)},"
                + " {fn CONVERT(9, SQL_SMALLINT)} < {fn CONVERT(10, SQL_TINYINT)}");
            assertEquals(Timestamp.valueOf("2024-01-02 10:00:00"), rs.getObject(1));
            assertEquals("65", rs.getString(2));
            assertTrue(rs.getBoolean(3));
        }
    }

    @Test
    public void callEscapeCallsTheProcedureAndKeepsItsName() throws SQLException
    {
        try (Connection c = MySQLServer.connect(""); Statement s = c.createStatement())
        {
            s.executeUpdate("CREATE OR REPLACE PROCEDURE jdbc_twice(IN x INT) SELECT x * 2");
            // nativeSQL rewrites the escape into a plain CALL and keeps the procedure name as
            // given.
            assertEquals("CALL jdbc_twice(21)", c.nativeSQL("{call jdbc_twice(21)}"));
            // execute returns true because the procedure's SELECT gives a result set, whose single
            // value is 21 * 2.
            assertTrue(s.execute("{call jdbc_twice(21)}"));
            ResultSet rs = s.getResultSet();
            assertTrue(rs.next());
            assertEquals(42, rs.getInt(1));
        }
    }

    @Test
    public void convertToAnUnknownTypeFailsWithTheDriversMessage() throws SQLException
    {
        try (Connection c = MySQLServer.connect(""); Statement s = c.createStatement())
        {
            s.executeQuery("SELECT {fn CONVERT(1, SQL_STRUCT)}");
            fail("converted to STRUCT");
        }
        catch (SQLException e)
        {
            // Both the error number 7001 and the message text must match the driver's local
            // messages entry for 7001.
            assertEquals(7001, e.getErrorCode());
            assertEquals(new MySQLLocalMessages().getString("7001"), e.getMessage());
        }
    }
}
