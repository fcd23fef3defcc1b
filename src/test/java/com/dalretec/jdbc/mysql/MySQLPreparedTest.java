/*
 * Exercises server-side prepared statements: typed parameters sent and read back, TIME values
 * beyond a day, cursor fetches, batches with and without bulk load mode, unset parameters, and
 * CALL through a CallableStatement. The insert and check helpers take the same argument list in
 * the same column order, so each round-trip test passes both the same values. Each test drops and
 * creates its tables, and the type table borrows MySQLQueryTest.CREATE with the table name
 * swapped.
 */
package com.dalretec.jdbc.mysql;

import static org.junit.Assert.*;

import java.math.BigDecimal;
import java.sql.BatchUpdateException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;

import org.junit.Test;

import com.dalretec.jdbc.mysqlbase.DriverPreparedStatement;

public class MySQLPreparedTest
{
    /**
     * Binds all twelve parameters by position in the table's column order and runs the insert,
     * which must report one row.
     */
    private static void insert(PreparedStatement p, int id, String big, String price, double ratio, String name,
        String code, String day, String at, String stamp, boolean flag, String note, byte[] data) throws SQLException
    {
        p.setInt(1, id);
        p.setBigDecimal(2, new BigDecimal(big));
        p.setBigDecimal(3, new BigDecimal(price));
        p.setDouble(4, ratio);
        p.setString(5, name);
        p.setString(6, code);
        p.setDate(7, Date.valueOf(day));
        p.setTime(8, Time.valueOf(at));
        p.setTimestamp(9, Timestamp.valueOf(stamp));
        p.setBoolean(10, flag);
        p.setString(11, note);
        p.setBytes(12, data);
        assertEquals(1, p.executeUpdate());
    }

    /**
     * Expects exactly one row: compares every column with what insert was given, then checks that
     * no second row follows.
     */
    private static void check(ResultSet rs, int id, String big, String price, double ratio, String name,
        String code, String day, String at, String stamp, boolean flag, String note, byte[] data) throws SQLException
    {
        assertTrue(rs.next());
        assertEquals(id, rs.getInt("id"));
        // getObject must give a BigDecimal equal in value and scale, so the unsigned maximum
        // 18446744073709551615 (2^64 - 1) has to arrive without overflowing a long.
        assertEquals(new BigDecimal(big), rs.getObject("big"));
        assertEquals(new BigDecimal(price), rs.getBigDecimal("price"));
        // A delta of 0 asks for the exact double, so 0.25 and -1e300 must survive unchanged.
        assertEquals(ratio, rs.getDouble("ratio"), 0);
        assertEquals(name, rs.getString("name"));
        assertEquals(code, rs.getString("code"));
        assertEquals(Date.valueOf(day), rs.getDate("day"));
        assertEquals(Time.valueOf(at), rs.getTime("at"));
        assertEquals(Timestamp.valueOf(stamp), rs.getTimestamp("stamp"));
        assertEquals(flag, rs.getBoolean("flag"));
        assertEquals(note, rs.getString("note"));
        // An empty array must come back empty, not as NULL.
        assertArrayEquals(data, rs.getBytes("data"));
        assertFalse(rs.next());
    }

    /** Each value goes out in its wire type and comes back from a cursor in the binary row format. */
    @Test
    public void preparedInsertRunsTwiceAndAPreparedSelectFindsEachRow() throws SQLException
    {
        try (Connection c = MySQLServer.connect(""); Statement s = c.createStatement())
        {
            s.executeUpdate("DROP TABLE IF EXISTS m5_types");
            s.executeUpdate(MySQLQueryTest.CREATE.replace("jdbc_types", "m5_types"));
            PreparedStatement p = c.prepareStatement("INSERT INTO m5_types VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
            // The microseconds in .123456 and .000001 check that the full fractional second is
            // sent and read back.
            insert(p, 1, "18446744073709551615", "-12.50", 0.25, "first", "abc", "2024-02-29", "13:45:10",
                "2024-02-29 13:45:10.123456", true, "some text", new byte[] {0, (byte) 0xFF, 0x10});
            insert(p, 2, "7", "99999999.99", -1e300, "zweite Zeile", "xyz", "1999-12-31", "00:00:01",
                "1970-01-01 00:00:00.000001", false, "ünïcödé", new byte[0]);
            // Only parameter 1 is bound afresh; setNull replaces every value left from the second
            // insert, so row 3 holds NULL in columns 2 through 12.
            p.setInt(1, 3);
            for (int i = 2; i <= 12; i++)
                p.setNull(i, Types.NULL);
            assertEquals(1, p.executeUpdate());

            PreparedStatement q = c.prepareStatement("SELECT * FROM m5_types WHERE id = ?");
            q.setInt(1, 1);
            check(q.executeQuery(), 1, "18446744073709551615", "-12.50", 0.25, "first", "abc", "2024-02-29",
                "13:45:10", "2024-02-29 13:45:10.123456", true, "some text", new byte[] {0, (byte) 0xFF, 0x10});
            q.setInt(1, 2);
            check(q.executeQuery(), 2, "7", "99999999.99", -1e300, "zweite Zeile", "xyz", "1999-12-31", "00:00:01",
                "1970-01-01 00:00:00.000001", false, "ünïcödé", new byte[0]);
            q.setInt(1, 3);
            ResultSet rs = q.executeQuery();
            assertTrue(rs.next());
            for (int i = 2; i <= 12; i++)
            {
                assertNull(rs.getObject(i));
                // wasNull reports on the column just read, so it is checked right after each
                // getObject.
                assertTrue(rs.wasNull());
            }
            // Column 9, stamp, must report TIMESTAMP through the prepared statement's metadata.
            assertEquals(Types.TIMESTAMP, q.getMetaData().getColumnType(9));
        }
    }

    /** A TIME below zero or past a day comes from a cursor's binary row with its sign and its days. */
    @Test
    public void aNegativeOrLongTimeKeepsItsSignAndDays() throws SQLException
    {
        try (Connection c = MySQLServer.connect(""); Statement s = c.createStatement())
        {
            s.executeUpdate("DROP TABLE IF EXISTS m5_time");
            s.executeUpdate("CREATE TABLE m5_time (id INT, at TIME)");
            // -01:30:00 is below zero and 26:15:02 is one day and two hours, so neither fits a
            // time of day; getString must keep the sign and the hour count above 24.
            s.executeUpdate("INSERT INTO m5_time VALUES (1, '-01:30:00'), (2, '26:15:02')");
            PreparedStatement q = c.prepareStatement("SELECT at FROM m5_time WHERE id > ? ORDER BY id");
            q.setInt(1, 0);
            ResultSet rs = q.executeQuery();
            assertTrue(rs.next());
            assertEquals("-01:30:00", rs.getString(1));
            assertTrue(rs.next());
            assertEquals("26:15:02", rs.getString(1));
        }
    }

    /** A cursor's rows come in fetches of the fetch size; a result closed early drops the rest. */
    @Test
    public void cursorRowsComeInFetches() throws SQLException
    {
        try (Connection c = MySQLServer.connect(";InOrderColumnAccess=true"); Statement s = c.createStatement())
        {
            PreparedStatement q = c.prepareStatement("SELECT seq FROM seq_1_to_100 WHERE seq > ?");
            // With fetch size 7 and the 90 rows from 11 to 100, reading all rows takes 13 fetches:
            // twelve of seven rows and a last one of six.
            q.setFetchSize(7);
            q.setInt(1, 10);
            ResultSet rs = q.executeQuery();
            // Reading one row costs one fetch; closing then drops the rest without fetching them.
            rs.next();
            rs.close();
            rs = q.executeQuery();
            int rows = 0;
            while (rs.next())
                assertEquals(11 + rows++, rs.getInt(1));
            assertEquals(90, rows);
            rs = s.executeQuery("SHOW SESSION STATUS LIKE 'Com_stmt_fetch'");
            assertTrue(rs.next());
            // Com_stmt_fetch counts the session's fetch commands: 1 for the closed result plus 13
            // for the full read, so the closed result fetched nothing more.
            assertEquals(1 + 13, rs.getInt(2));
        }
    }

    @Test
    public void aBatchOfThreeInsertsReportsThreeCounts() throws SQLException
    {
        try (Connection c = MySQLServer.connect(""); Statement s = c.createStatement())
        {
            s.executeUpdate("DROP TABLE IF EXISTS m5_batch");
            s.executeUpdate("CREATE TABLE m5_batch (id INT PRIMARY KEY, name VARCHAR(10))");
            PreparedStatement p = c.prepareStatement("INSERT INTO m5_batch VALUES (?, ?)");
            for (int i = 1; i <= 3; i++)
            {
                p.setInt(1, i);
                p.setString(2, "row " + i);
                p.addBatch();
            }
            // Each of the three inserts adds one row, so executeBatch reports a count of 1 for
            // each.
            assertArrayEquals(new int[] {1, 1, 1}, p.executeBatch());
            ResultSet rs = s.executeQuery("SELECT COUNT(*), MAX(name) FROM m5_batch");
            assertTrue(rs.next());
            assertEquals(3, rs.getInt(1));
            assertEquals("row 3", rs.getString(2));
        }
    }

    /** A batch stops at a failing row; prepared for a bulk load it goes on and marks the row. */
    @Test
    public void aFailingRowStopsABatchUnlessItIsABulkLoad() throws SQLException
    {
        try (Connection c = MySQLServer.connect(""); Statement s = c.createStatement())
        {
            s.executeUpdate("DROP TABLE IF EXISTS m5_batch2");
            s.executeUpdate("CREATE TABLE m5_batch2 (id INT PRIMARY KEY)");
            DriverPreparedStatement p = (DriverPreparedStatement) c.prepareStatement("INSERT INTO m5_batch2 VALUES (?)");
            for (int pass = 0; pass < 2; pass++)
            {
                // Pass 0 sends 1, 1, 2; pass 1 sends 11, 1, 12, where 1 clashes with the row kept
                // from pass 0.
                for (int id : new int[] {1 + 10 * pass, 1, 2 + 10 * pass})
                {
                    p.setInt(1, id);
                    p.addBatch();
                }
                try
                {
                    p.executeBatch();
                    fail("a duplicate key went in");
                }
                catch (BatchUpdateException e)
                {
                    assertEquals(1062, e.getErrorCode());
                    // In pass 0 the batch stops at the second row, so one count comes back and 2
                    // is never inserted. After prepareForBulkLoad, pass 1 runs every row and marks
                    // the duplicate EXECUTE_FAILED between two counts of 1; three counts also show
                    // that the failed pass 0 rows were not carried into pass 1.
                    assertArrayEquals(pass == 0 ? new int[] {1} : new int[] {1, Statement.EXECUTE_FAILED, 1},
                        e.getUpdateCounts());
                }
                // Switches the statement into bulk load mode, which the second pass's executeBatch
                // then uses.
                p.prepareForBulkLoad();
            }
        }
    }

    @Test
    public void aParameterLeftUnsetGivesAnSQLException() throws SQLException
    {
        try (Connection c = MySQLServer.connect(""))
        {
            PreparedStatement p = c.prepareStatement("SELECT ?, ?");
            p.setInt(1, 1);
            try
            {
                p.executeQuery();
                fail("ran with parameter 2 unset");
            }
            catch (SQLException e)
            {
                // 07002 is the SQL state for parameters that were not all given values.
                assertEquals("07002", e.getSQLState());
            }
            // Setting the missing parameter is enough afterwards; the failed run leaves the
            // statement usable with parameter 1 still bound.
            p.setString(2, "two");
            ResultSet rs = p.executeQuery();
            assertTrue(rs.next());
            assertEquals("two", rs.getString(2));
        }
    }

    @Test
    public void callableStatementRunsAProcedureWithInParameters() throws SQLException
    {
        try (Connection c = MySQLServer.connect(""); Statement s = c.createStatement())
        {
            s.executeUpdate("DROP PROCEDURE IF EXISTS m5_proc");
            s.executeUpdate("CREATE PROCEDURE m5_proc(IN a INT, IN b VARCHAR(10)) SELECT a + 1, CONCAT(b, '!')");
            CallableStatement cs = c.prepareCall("{call m5_proc(?, ?)}");
            // The same CallableStatement runs twice with new values to show it can be executed
            // again.
            for (int i = 1; i <= 2; i++)
            {
                cs.setInt(1, 40 + i);
                cs.setString(2, "hi" + i);
                assertTrue(cs.execute());
                ResultSet rs = cs.getResultSet();
                assertTrue(rs.next());
                assertEquals(41 + i, rs.getInt(1));
                assertEquals("hi" + i + "!", rs.getString(2));
                // After the procedure's result set comes the CALL's own status, which shows as no
                // further result set and an update count of 0.
                assertFalse(cs.getMoreResults());
                assertEquals(0, cs.getUpdateCount());
            }
        }
    }
}
