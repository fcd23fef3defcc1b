/*
 * Tests a bulk loader taken from DDBulkLoadFactory against a live MySQL server reached through
 * MySQLServer.connect. Each test drops and recreates its own table and writes CSV input into a
 * per-test temporary folder. It then runs load on a file path or an open ResultSet and reads the
 * table back to check values and counts. Settings made on a loader (log file, bad rows file, batch
 * size, load options, error limit) belong to that instance, so the batches test takes a fresh
 * instance for its second load.
 */
package com.dalretec.jdbc.extensions;

import static org.junit.Assert.*;

import com.dalretec.jdbc.mysql.MySQLServer;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BulkLoadTest
{
    /**
     * TemporaryFolder gives each test an empty directory and deletes it afterwards, so CSV, log
     * and bad rows files never carry over between tests.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** A table whose first column is left to the server. */
    private static void createTable(Statement s, String name) throws SQLException
    {
        // Dropping first makes a rerun start from an empty table whose AUTO_INCREMENT begins again
        // at 1, which the id assertions and the row comparisons depend on.
        s.executeUpdate("DROP TABLE IF EXISTS " + name);
        // CSV records carry five fields, which map onto code through stamp while the server fills
        // id; code is UNIQUE, so a repeated code is the constraint failure the error tests
        // provoke.
        s.executeUpdate("CREATE TABLE " + name + " (id INT AUTO_INCREMENT PRIMARY KEY, code VARCHAR(20) NOT NULL UNIQUE,"
            + " qty INT, price DECIMAL(8,2), day DATE, stamp DATETIME(3))");
    }

    /**
     * Joins the lines with CRLF and ends the file with one more CRLF, encoded in the platform
     * default charset; a line here is not always a record, since a quoted field may span two
     * lines.
     */
    private File csv(String name, String... lines) throws IOException
    {
        File f = new File(folder.getRoot(), name);
        Files.write(f.toPath(), String.join("\r\n", lines).concat("\r\n").getBytes(Charset.defaultCharset()));
        return f;
    }

    private static String read(String fileName) throws IOException
    {
        // Decodes with the same default charset that csv writes with, so expected text matches
        // what was written.
        return new String(Files.readAllBytes(new File(fileName).toPath()), Charset.defaultCharset());
    }

    /**
     * Renders each row as its six columns joined by '|', with a NULL column appearing as "null",
     * so two tables can be compared as plain string lists, ids included.
     */
    private static List<String> rows(Statement s, String table) throws SQLException
    {
        List<String> rows = new ArrayList<String>();
        ResultSet rs = s.executeQuery("SELECT * FROM " + table + " ORDER BY id");
        while (rs.next())
        {
            StringBuilder row = new StringBuilder();
            // The count is fixed to the createTable layout; a table with more columns would be
            // compared only on its first six.
            for (int i = 1; i <= 6; i++)
                row.append(rs.getString(i)).append('|');
            rows.add(row.toString());
        }
        return rows;
    }

    /**
     * Five lines but four records: the third and fourth lines form one record whose quoted code
     * holds a line break. The second record shows a quoted comma, doubled quotes standing for one
     * quote, and empty fields that load as NULL.
     */
    private static final String[] GOOD = {
        "alpha,3,12.50,2024-02-29,2024-02-29 13:45:10.125",
        "\"be,ta \"\"b\"\"\",,0.5,,",
        "\"two",
        "lines\",7,-1.25,1999-12-31,2000-01-01 00:00:00",
        "delta,-4,3,2001-01-01,2001-01-01 01:01:01"};

    @Test
    public void csvRowsLoadWithTheirValuesAndTheServerFillsTheIds() throws Exception
    {
        try (Connection c = MySQLServer.connect(""); Statement s = c.createStatement())
        {
            createTable(s, "bulk_csv");
            DDBulkLoad load = DDBulkLoadFactory.getInstance(c);
            load.setTableName("bulk_csv");
            // Four is the record count, not the line count of five.
            assertEquals(4, load.load(csv("good.csv", GOOD).getPath()));
            ResultSet rs = s.executeQuery("SELECT * FROM bulk_csv ORDER BY id");
            assertTrue(rs.next());
            assertEquals(1, rs.getInt("id"));
            assertEquals("alpha", rs.getString("code"));
            assertEquals(3, rs.getInt("qty"));
            // BigDecimal equals also checks scale, so the DECIMAL(8,2) column must come back as
            // 12.50, not 12.5.
            assertEquals(new BigDecimal("12.50"), rs.getBigDecimal("price"));
            assertEquals(java.sql.Date.valueOf("2024-02-29"), rs.getDate("day"));
            assertEquals(Timestamp.valueOf("2024-02-29 13:45:10.125"), rs.getTimestamp("stamp"));
            assertTrue(rs.next());
            assertEquals(2, rs.getInt("id"));
            assertEquals("be,ta \"b\"", rs.getString("code"));
            assertNull(rs.getObject("qty"));
            // The CSV text 0.5 is stored at the column's scale of two and so reads back as 0.50.
            assertEquals(new BigDecimal("0.50"), rs.getBigDecimal("price"));
            assertNull(rs.getObject("day"));
            assertNull(rs.getObject("stamp"));
            assertTrue(rs.next());
            // The file has CRLF between the two lines, yet the stored value is expected to hold a
            // single \n.
            assertEquals("two\nlines", rs.getString("code"));
            assertTrue(rs.next());
            assertEquals(4, rs.getInt("id"));
            assertEquals(-4, rs.getInt("qty"));
            assertFalse(rs.next());
        }
    }

    @Test
    public void resultSetRowsLoadLikeTheirSourceTable() throws Exception
    {
        try (Connection c = MySQLServer.connect(""); Statement s = c.createStatement())
        {
            createTable(s, "bulk_from");
            createTable(s, "bulk_to");
            s.executeUpdate("INSERT INTO bulk_from (code, qty, price, day, stamp) VALUES"
                + " ('one', 1, 1.10, '2020-05-06', '2020-05-06 07:08:09.010'), ('two', NULL, NULL, NULL, NULL)");
            DDBulkLoad load = DDBulkLoadFactory.getInstance(c);
            load.setTableName("bulk_to");
            // The query leaves out id, so its five columns line up with the CSV layout and bulk_to
            // assigns its own ids, which match the source's 1 and 2 because both tables are new.
            assertEquals(2, load.load(s.executeQuery("SELECT code, qty, price, day, stamp FROM bulk_from ORDER BY id")));
            // Comparing whole rows as strings checks values and NULLs alike, including the second
            // row's four NULLs.
            assertEquals(rows(s, "bulk_from"), rows(s, "bulk_to"));
        }
    }

    @Test
    public void aRowThatBreaksAConstraintGoesToTheBadRowsFileAndTheRestLoad() throws Exception
    {
        try (Connection c = MySQLServer.connect(""); Statement s = c.createStatement())
        {
            createTable(s, "bulk_bad");
            String log = new File(folder.getRoot(), "load.log").getPath();
            String bad = new File(folder.getRoot(), "bad.csv").getPath();
            DDBulkLoad load = DDBulkLoadFactory.getInstance(c);
            load.setTableName("bulk_bad");
            load.setLogFileName(log);
            load.setBadRowsFileName(bad);
            // Four records from five lines: a,1, then b with a line break inside its quotes, then
            // a,3 which repeats code a, then c,4.
            File source = csv("dup.csv", "a,1,,,", "\"b", "b\",2,,,", "a,3,,,", "c,4,,,");
            // Only the duplicate fails, so three rows load and load returns the loaded count, not
            // the record count.
            assertEquals(3, load.load(source.getPath()));
            assertEquals(3, rows(s, "bulk_bad").size());
            // The failing record is written in its source form, after a line break and ending in
            // CRLF.
            assertTrue(read(bad), read(bad).endsWith("\r\na,3,,,\r\n"));
            // The log holds the server's duplicate key message and a closing total of failed rows.
            assertTrue(read(log), read(log).contains("Duplicate entry 'a'"));
            assertTrue(read(log), read(log).contains("Total number of rows that failed to load 1"));

            // The bad rows file reads back as a source.
            s.executeUpdate("DELETE FROM bulk_bad WHERE code = 'a'");
            // With the first a row removed, the record that failed no longer clashes, so loading
            // the bad rows file adds exactly that row, qty 3.
            assertEquals(1, load.load(bad));
            ResultSet rs = s.executeQuery("SELECT qty FROM bulk_bad WHERE code = 'a'");
            assertTrue(rs.next());
            assertEquals(3, rs.getInt(1));
        }
    }

    @Test
    public void theErrorLimitStopsALoad() throws Exception
    {
        try (Connection c = MySQLServer.connect(""); Statement s = c.createStatement())
        {
            createTable(s, "bulk_limit");
            DDBulkLoad load = DDBulkLoadFactory.getInstance(c);
            load.setTableName("bulk_limit");
            // One row at a time: the limit is checked after each row.
            load.setLoadOptions("3");
            // With a limit of one, the first failure (the second a) ends the load with an HY000
            // SQLException, so b and c never reach the table and only the first row stays.
            load.setErrorLimit(1);
            try
            {
                load.load(csv("limit.csv", "a,1,,,", "a,2,,,", "b,3,,,", "c,4,,,").getPath());
                fail("the load went on past its error limit");
            }
            catch (SQLException e)
            {
                assertEquals("HY000", e.getSQLState());
            }
            assertEquals(1, rows(s, "bulk_limit").size());
        }
    }

    @Test
    public void aRecordThatCannotBeReadEndsTheLoadAfterTheRowsBeforeIt() throws Exception
    {
        try (Connection c = MySQLServer.connect(""); Statement s = c.createStatement())
        {
            createTable(s, "bulk_parse");
            String bad = new File(folder.getRoot(), "parse.bad").getPath();
            DDBulkLoad load = DDBulkLoadFactory.getInstance(c);
            load.setTableName("bulk_parse");
            load.setBadRowsFileName(bad);
            try
            {
                // The second record closes its quotes and then has x before the comma, which
                // cannot be parsed; that ends the load with an exception instead of counting one
                // bad row.
                load.load(csv("parse.csv", "a,1,,,", "\"b\"x,2,,,", "c,3,,,").getPath());
                fail("a record that cannot be read was loaded");
            }
            catch (SQLException e)
            {
                assertEquals("HY000", e.getSQLState());
            }
            // The row before the unreadable record is kept and the one after it is never loaded.
            assertEquals(1, rows(s, "bulk_parse").size());
            // The unreadable record still goes to the bad rows file in its source form.
            assertTrue(read(bad), read(bad).endsWith("\r\n\"b\"x,2,,,\r\n"));
        }
    }

    @Test
    public void batchesAndOneRowAtATimeGiveTheSameTable() throws Exception
    {
        try (Connection c = MySQLServer.connect(""); Statement s = c.createStatement())
        {
            createTable(s, "bulk_batches");
            createTable(s, "bulk_single");
            String file = csv("same.csv", GOOD).getPath();
            DDBulkLoad load = DDBulkLoadFactory.getInstance(c);
            load.setTableName("bulk_batches");
            // A batch size of three splits the four records into a batch of three and a batch of
            // one, while load option "3" sends the same records one row at a time.
            load.setBatchSize(3);
            assertEquals(4, load.load(file));
            // A new instance keeps the batch size set above out of the one-row-at-a-time load.
            load = DDBulkLoadFactory.getInstance(c);
            load.setTableName("bulk_single");
            load.setLoadOptions("3");
            assertEquals(4, load.load(file));
            assertEquals(rows(s, "bulk_batches"), rows(s, "bulk_single"));
        }
    }

    /**
     * Passes only if getInstance throws an SQLException with state HY000 and exactly the given
     * message; the AssertionError from fail is not an SQLException and so is not caught here.
     */
    private static void assertFactoryError(Connection conn, String text)
    {
        try
        {
            DDBulkLoadFactory.getInstance(conn);
            fail("a bulk load for " + conn);
        }
        catch (SQLException e)
        {
            assertEquals("HY000", e.getSQLState());
            assertEquals(text, e.getMessage());
        }
    }

    @Test
    public void getInstanceNeedsAnOpenConnectionOfTheDriver() throws SQLException
    {
        assertFactoryError(null, "Bulk load needs a connection; none was given.");
        Connection c = MySQLServer.connect("");
        c.close();
        assertFactoryError(c, "The connection is closed.");
        // The proxy answers false to isClosed and null to every other call, so it passes the open
        // check yet is not the driver's own connection, which the factory refuses.
        Connection other = (Connection) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {Connection.class},
            (proxy, method, args) -> method.getName().equals("isClosed") ? Boolean.FALSE : null);
        assertFactoryError(other, "This connection does not support bulk load.");
    }
}
