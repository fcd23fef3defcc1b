/*
 * Starts one Derby network server for the class with built-in authentication, creates the database
 * through the embedded engine, and builds the driver URL for it; each test then opens its own
 * connections through DriverManager. The tests run from plain statements and transactions through
 * large queries spanning many blocks, a cursor held across commits, prepared statements with
 * batches and with 90 parameters, a Java procedure and server-derived metadata, to a refused
 * login. Tables are named t1 to t8 because every test shares the one database and none drops what
 * it creates.
 */
package com.dalretec.jdbc.db2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.math.BigDecimal;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;

import org.apache.derby.drda.NetworkServerControl;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.rules.ExternalResource;

/**
 * The DB2 driver against Derby's network server, started here on 127.0.0.1 and a free port with
 * its own users (app/app): connect, statements, commit and rollback, queries, prepared statements, a procedure call, database
 * metadata, a refused login.
 */
public class DB2ConnectionTest
{
    /**
     * Set by startServer and read by stopServer, connect and the other class's rule through
     * SERVER.
     */
    static NetworkServerControl server;
    static String url;

    @BeforeClass
    public static void startServer() throws Exception
    {
        // A fresh temporary home gives each run an empty Derby system, so the tests' CREATE TABLE
        // statements find no tables from earlier runs.
        File home = Files.createTempDirectory("derby").toFile();
        System.setProperty("derby.system.home", home.getPath());
        // These must be set before the server starts so that logins are checked against the
        // built-in user, which the wrong-password test relies on.
        System.setProperty("derby.connection.requireAuthentication", "true");
        System.setProperty("derby.authentication.provider", "BUILTIN");
        // the driver sends the user name in upper case (ClientCodepage other than 1208)
        System.setProperty("derby.user.APP", "app");
        int port;
        // Binding port 0 on loopback lets the system pick a free port; the socket closes at the
        // end of the block so the server can bind that port.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            port = s.getLocalPort();
        }
        // The user and password given here are what the control presents to the server, as at
        // shutdown once authentication is required.
        server = new NetworkServerControl(InetAddress.getByName("127.0.0.1"), port, "APP", "app");
        // The server's console output goes to a StringWriter and is dropped.
        server.start(new PrintWriter(new java.io.StringWriter()));
        // start returns before the server accepts connections, so ping is retried every 100 ms;
        // after 101 failed pings, about 10 seconds, the last exception is thrown.
        for (int i = 0; ; i++) {
            try {
                server.ping();
                break;
            } catch (Exception e) {
                if (i == 100)
                    throw e;
                Thread.sleep(100);
            }
        }
        // the database, made through the engine the server runs on
        DriverManager.getConnection("jdbc:derby:db2t;create=true", "APP", "app").close();
        // The URL names the same database db2t that the engine created, at the port picked above.
        url = "jdbc:dalretec:db2://127.0.0.1:" + port + ";DatabaseName=db2t;ProductId=DNC10030";
    }

    @AfterClass
    public static void stopServer() throws Exception
    {
        // Shutdown errors propagate to the test runner.
        server.shutdown();
    }

    /** The server for another test class: started before its tests, stopped after them. */
    static final ExternalResource SERVER = new ExternalResource() {
        // Lets another class take this server as a ClassRule; startServer overwrites server and
        // url, so that class gets a new server on a new port.
        protected void before() throws Throwable { startServer(); }
        // after may not throw checked exceptions, so a failed shutdown is rethrown wrapped in
        // IllegalStateException.
        protected void after() { try { stopServer(); } catch (Exception e) { throw new IllegalStateException(e); } }
    };

    static Connection connect() throws SQLException
    {
        // Uses the url set by startServer, so it works only once the server is running.
        return DriverManager.getConnection(url, "app", "app");
    }

    @Test
    public void connectAndExecute() throws Exception
    {
        try (Connection c = connect(); Statement s = c.createStatement()) {
            assertEquals("db2t", c.getCatalog());      // the database connected to, asked of no server
            assertFalse(s.execute("CREATE TABLE t1 (id INTEGER NOT NULL, name VARCHAR(20))"));
            // A multi-row INSERT reports the total row count, 3 here.
            assertEquals(3, s.executeUpdate("INSERT INTO t1 VALUES (1, 'one'), (2, 'two'), (3, NULL)"));
            // Rows 2 and 3 match id > 1, including the one whose name is NULL.
            assertEquals(2, s.executeUpdate("UPDATE t1 SET name = 'x' WHERE id > 1"));
            try {
                s.executeUpdate("INSERT INTO missing VALUES (1)");
                fail("no error");
            } catch (SQLException e) {
                // 42X05 is Derby's SQLSTATE for a missing table; the DELETE after it shows the
                // statement still works.
                assertEquals("42X05", e.getSQLState());
            }
            assertEquals(3, s.executeUpdate("DELETE FROM t1"));
        }
    }

    @Test
    public void commitAndRollbackSeenFromAnotherConnection() throws Exception
    {
        try (Connection c = connect(); Connection other = connect();
             Statement s = c.createStatement(); Statement o = other.createStatement()) {
            s.execute("CREATE TABLE t2 (id INTEGER)");
            // With autocommit off, changes stay in the transaction until commit or rollback.
            c.setAutoCommit(false);
            assertEquals(2, s.executeUpdate("INSERT INTO t2 VALUES (1), (2)"));
            c.commit();
            assertEquals(1, s.executeUpdate("DELETE FROM t2 WHERE id = 1"));
            // Only the delete is undone, since the insert was already committed.
            c.rollback();
            // the other connection deletes both committed rows: none was left deleted
            assertEquals(2, o.executeUpdate("DELETE FROM t2"));
        }
    }

    @Test
    public void queryOfEachTypeWithNullsOverManyBlocks() throws Exception
    {
        try (Connection c = connect(); Statement s = c.createStatement()) {
            // Every column is nullable, so one row can carry a value of each type and another row
            // all NULLs.
            s.execute("CREATE TABLE t3 (i INTEGER, b BIGINT, sm SMALLINT, d DOUBLE, r REAL, ch CHAR(5),"
                    + " v VARCHAR(80), dt DATE, ts TIMESTAMP, dc DECIMAL(12, 3), tm TIME)");
            s.execute("INSERT INTO t3 VALUES (1, 9000000000, 7, 2.5, 1.25, 'ab', 'text', '2024-02-29',"
                    + " '2024-02-29 13:45:10.123456', -123456789.012, '13:45:10'),"
                    + " (NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL)");
            // At first only this row has i > 1; each of the 11 copies below doubles the rows with
            // i > 1, giving 2048 of them with i running 2, 4, ..., 4096.
            s.execute("INSERT INTO t3 (i, v) VALUES (2, 'a row long enough to fill the query blocks sooner')");
            for (int k = 0; k < 11; k++)
                s.execute("INSERT INTO t3 (i, v) SELECT i + (SELECT MAX(i) FROM t3), v FROM t3 WHERE i > 1");
            // ORDER BY i puts the row with i = 1 first, and the test reads it before the loop.
            try (ResultSet rs = s.executeQuery("SELECT * FROM t3 ORDER BY i")) {
                ResultSetMetaData md = rs.getMetaData();
                assertEquals(11, md.getColumnCount());
                String[] names = { "I", "B", "SM", "D", "R", "CH", "V", "DT", "TS", "DC", "TM" };
                int[] types = { Types.INTEGER, Types.BIGINT, Types.SMALLINT, Types.DOUBLE, Types.REAL, Types.CHAR,
                        Types.VARCHAR, Types.DATE, Types.TIMESTAMP, Types.DECIMAL, Types.TIME };
                for (int i = 0; i < names.length; i++) {
                    assertEquals(names[i], md.getColumnName(i + 1));
                    assertEquals(names[i], types[i], md.getColumnType(i + 1));
                    // No column is declared NOT NULL, so each one reports columnNullable.
                    assertEquals(ResultSetMetaData.columnNullable, md.isNullable(i + 1));
                }
                // VARCHAR(80) reports its length as precision, TIMESTAMP a scale of 6 for
                // microseconds, DECIMAL(12, 3) its declared precision and scale.
                assertEquals(80, md.getPrecision(7));
                assertEquals(6, md.getScale(9));
                assertEquals(12, md.getPrecision(10));
                assertEquals(3, md.getScale(10));

                assertTrue(rs.next());
                assertEquals(1, rs.getInt(1));
                assertEquals(9000000000L, rs.getLong(2));
                assertEquals(7, rs.getShort(3));
                assertEquals(2.5, rs.getDouble(4), 0);
                assertEquals(1.25f, rs.getFloat(5), 0);
                // CHAR(5) comes back with 'ab' padded by three blanks.
                assertEquals("ab   ", rs.getString(6));
                assertEquals("text", rs.getString(7));
                assertEquals(Date.valueOf("2024-02-29"), rs.getDate(8));
                assertEquals(Timestamp.valueOf("2024-02-29 13:45:10.123456"), rs.getTimestamp(9));
                assertEquals(new BigDecimal("-123456789.012"), rs.getBigDecimal(10));
                assertEquals(Time.valueOf("13:45:10"), rs.getTime(11));
                int rows = 1;
                long sum = 1;
                boolean nullRow = false;
                // For the NULL row getInt gives 0 and wasNull is true, so sum is unchanged; every
                // copied row sets only i and v, so its column 2 is NULL.
                while (rs.next()) {
                    rows++;
                    sum += rs.getInt(1);
                    if (rs.wasNull()) {
                        nullRow = true;
                        for (int i = 1; i <= 11; i++)
                            assertNull(rs.getObject(i));
                    } else {
                        assertEquals("a row long enough to fill the query blocks sooner", rs.getString(7));
                        assertNull(rs.getObject(2));
                    }
                }
                assertTrue(nullRow);
                // The first row, the NULL row and 2048 copies; their i sum to 2 * (1 + ... + 2048)
                // = 2048 * 2049, plus 1 for the first row.
                assertEquals(2 + 2048, rows);
                assertEquals(1 + 2048L * 2049, sum);  // 1, then 2, 4, ..., 4096
            }
            // the connection goes on after a statement the server can't prepare
            try {
                s.executeQuery("SELECT nope FROM t3");
                fail("no error");
            } catch (SQLException e) {
                // 42X04 is Derby's SQLSTATE for a column it cannot resolve.
                assertEquals("42X04", e.getSQLState());
            }
            try (ResultSet rs = s.executeQuery("SELECT COUNT(*) FROM t3")) {
                assertTrue(rs.next());
                // 2050 rows: the 2 rows inserted first plus the 2048 with i > 1.
                assertEquals(2050, rs.getInt(1));
            }
            // the table a column reports is the query's one table, none for a join
            String[] queries = { "SELECT (SELECT COUNT(*) FROM SYSIBM.SYSDUMMY1), v FROM t3", "SELECT a.v FROM t3 a LEFT JOIN t3 b ON a.i = b.i",
                    "SELECT a.v FROM t3 a, t3 b WHERE a.i = b.i", "SELECT a.v FROM t3 AS a INNER JOIN t3 b ON a.i = b.i" };
            for (int k = 0; k < queries.length; k++)
                try (ResultSet rs = s.executeQuery(queries[k])) {
                    // k == 0 picks t3 for the first query; the scalar subquery on SYSIBM.SYSDUMMY1
                    // in it does not count as a second table.
                    assertEquals(queries[k], k == 0 ? "t3" : "", rs.getMetaData().getTableName(1));
                }
        }
    }

    @Test
    public void heldQueryReadPastAnotherStatementsCommittedLookup() throws Exception
    {
        try (Connection c = connect(); Statement s = c.createStatement(); Statement lookup = c.createStatement()) {
            s.execute("CREATE TABLE t6 (id INTEGER, v VARCHAR(40))");
            s.execute("INSERT INTO t6 VALUES (1, 'a row to fill several query blocks')");
            // Each pass doubles the table from the single row, so after 11 passes ids run 1 to
            // 2048, which the loop below checks in order.
            for (int k = 0; k < 11; k++)
                s.execute("INSERT INTO t6 SELECT id + (SELECT MAX(id) FROM t6), v FROM t6");
            // run twice: the second time in the section the query kept over the commit of the first
            PreparedStatement query = c.prepareStatement("SELECT id, v FROM t6 ORDER BY id");
            for (int run = 0; run < 2; run++) {
                int rows = 0;
                try (ResultSet rs = query.executeQuery()) {
                    while (rs.next()) {
                        // ++rows makes the expected id the row's position, so a row skipped or
                        // repeated between query blocks fails here.
                        assertEquals(++rows, rs.getInt(1));
                        // autocommit: the lookup commits while the held cursor of the rows stays open
                        if (rows % 400 == 0)
                            try (ResultSet r = lookup.executeQuery("SELECT COUNT(*) FROM t6")) {
                                assertTrue(r.next());
                                assertEquals(2048, r.getInt(1));
                            }
                    }
                }
                // The lookups in between neither cut the rows short nor end the cursor.
                assertEquals(2048, rows);
            }
        }
    }

    @Test
    public void preparedInsertSelectAndBatch() throws Exception
    {
        try (Connection c = connect(); Statement s = c.createStatement()) {
            s.execute("CREATE TABLE t4 (i INTEGER, b BIGINT, sm SMALLINT, d DOUBLE, r REAL, v VARCHAR(40), dt DATE, ts TIMESTAMP,"
                    + " dc DECIMAL(10, 2), tm TIME)");
            PreparedStatement insert = c.prepareStatement("INSERT INTO t4 VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
            insert.setInt(1, 1);
            insert.setLong(2, 9000000000L);
            insert.setShort(3, (short) 3);
            insert.setDouble(4, 2.5);
            insert.setFloat(5, 1.5f);
            insert.setString(6, "h\u00e9llo");
            insert.setDate(7, Date.valueOf("2024-02-29"));
            insert.setTimestamp(8, Timestamp.valueOf("2024-02-29 13:45:10.123456"));
            insert.setBigDecimal(9, new BigDecimal("-1234.5"));
            insert.setTime(10, Time.valueOf("13:45:10"));
            assertEquals(1, insert.executeUpdate());
            // Parameters 2 to 10 become NULL, VARCHAR for the string column and INTEGER for the
            // rest, and keep those values for each batched row; only parameter 1 changes.
            for (int i = 2; i <= 10; i++)
                insert.setNull(i, i == 6 ? Types.VARCHAR : Types.INTEGER);
            for (int k = 2; k <= 4; k++) {
                insert.setInt(1, k);
                insert.addBatch();
            }
            // Each of the three batched inserts reports one row.
            assertArrayEquals(new int[] { 1, 1, 1 }, insert.executeBatch());

            // Row 1 matches on i; the other conditions bind a string, a decimal and a time, so
            // each must be sent in a form the server can compare.
            PreparedStatement select = c.prepareStatement("SELECT * FROM t4 WHERE i = ? OR v = ? OR dc = ? OR tm = ?");
            select.setInt(1, 1);
            select.setString(2, "none");
            // -1234.50 equals the stored value in DECIMAL(10, 2), whose scale of 2 is why
            // getBigDecimal below returns -1234.50.
            select.setBigDecimal(3, new BigDecimal("-1234.50"));
            select.setTime(4, Time.valueOf("13:45:10"));
            try (ResultSet rs = select.executeQuery()) {
                assertTrue(rs.next());
                assertEquals(9000000000L, rs.getLong(2));
                assertEquals(3, rs.getShort(3));
                assertEquals(2.5, rs.getDouble(4), 0);
                assertEquals(1.5f, rs.getFloat(5), 0);
                assertEquals("h\u00e9llo", rs.getString(6));
                assertEquals(Date.valueOf("2024-02-29"), rs.getDate(7));
                assertEquals(Timestamp.valueOf("2024-02-29 13:45:10.123456"), rs.getTimestamp(8));
                assertEquals(new BigDecimal("-1234.50"), rs.getBigDecimal(9));
                assertEquals(Time.valueOf("13:45:10"), rs.getTime(10));
                // Rows 2 to 4 have NULL v, dc and tm and an i other than 1, so none of them
                // matches.
                assertFalse(rs.next());
            }
            // run again with other values, after the commit that closing the rows made
            select.setInt(1, 3);
            // Parameter 2 keeps 'none' from the first run, and the new decimal and time match no
            // row, so only i = 3 selects.
            select.setBigDecimal(3, new BigDecimal("0.05"));
            select.setTime(4, Time.valueOf("00:00:01"));
            try (ResultSet rs = select.executeQuery()) {
                assertTrue(rs.next());
                assertEquals(3, rs.getInt(1));
                // Row 3 came from the batch, so every column but i is NULL.
                for (int i = 2; i <= 10; i++)
                    assertNull(rs.getObject(i));
                assertFalse(rs.next());
            }
        }
    }

    @Test
    public void preparedInsertOfMoreParametersThanOneTripletHolds() throws Exception
    {
        // 90 parameters: their descriptors pass the 84 that one FD:OCA triplet holds
        StringBuilder columns = new StringBuilder("c1 INTEGER"), markers = new StringBuilder("?");
        for (int i = 2; i <= 90; i++) {
            columns.append(", c").append(i).append(" INTEGER");
            markers.append(", ?");
        }
        try (Connection c = connect(); Statement s = c.createStatement()) {
            s.execute("CREATE TABLE t8 (" + columns + ")");
            PreparedStatement insert = c.prepareStatement("INSERT INTO t8 VALUES (" + markers + ")");
            // Each parameter gets i * 10, so c84 and c85, on either side of the 84-descriptor
            // boundary, read back 840 and 850.
            for (int i = 1; i <= 90; i++)
                insert.setInt(i, i * 10);
            assertEquals(1, insert.executeUpdate());
            try (ResultSet rs = s.executeQuery("SELECT c1, c84, c85, c90 FROM t8")) {
                assertTrue(rs.next());
                assertEquals(10, rs.getInt(1));
                assertEquals(840, rs.getInt(2));
                assertEquals(850, rs.getInt(3));
                assertEquals(900, rs.getInt(4));
                assertFalse(rs.next());
            }
        }
    }

    /** The body of the Derby procedure ADD_ROW: inserts its argument into T5. */
    public static void addRow(int value) throws SQLException
    {
        // jdbc:default:connection is Derby's connection for the calling statement, so the insert
        // runs in the caller's transaction.
        try (Connection c = DriverManager.getConnection("jdbc:default:connection");
             PreparedStatement p = c.prepareStatement("INSERT INTO t5 VALUES (?)")) {
            p.setInt(1, value);
            p.executeUpdate();
        }
    }

    @Test
    public void callOfAProcedure() throws Exception
    {
        try (Connection c = connect(); Statement s = c.createStatement()) {
            s.execute("CREATE TABLE t5 (i INTEGER)");
            // EXTERNAL NAME points at addRow in this class, which the server finds because it runs
            // in the test's JVM.
            s.execute("CREATE PROCEDURE add_row(IN x INTEGER) LANGUAGE JAVA PARAMETER STYLE JAVA MODIFIES SQL DATA"
                    + " EXTERNAL NAME 'com.dalretec.jdbc.db2.DB2ConnectionTest.addRow'");
            CallableStatement call = c.prepareCall("{call add_row(?)}");
            call.setInt(1, 42);
            call.execute();
            try (ResultSet rs = s.executeQuery("SELECT i FROM t5")) {
                assertTrue(rs.next());
                assertEquals(42, rs.getInt(1));
                assertFalse(rs.next());
            }
        }
    }

    @Test
    public void databaseMetaDataFromTheServersReplies() throws Exception
    {
        try (Connection c = connect()) {
            DatabaseMetaData md = c.getMetaData();
            // EXCSAT's server class, ACCRDB's product id CSSvvrrm of the running Derby
            assertEquals("Apache Derby", md.getDatabaseProductName());
            // The expected major and minor come from the Derby on the class path, the same one the
            // server runs.
            int major = org.apache.derby.tools.sysinfo.getMajorVersion(), minor = org.apache.derby.tools.sysinfo.getMinorVersion();
            // %02d makes each field two digits, so major 1 and minor 2 would give CSS0102; only
            // these first 7 characters are compared.
            assertEquals(String.format("CSS%02d%02d", major, minor), md.getDatabaseProductVersion().substring(0, 7));
            assertEquals(major, md.getDatabaseMajorVersion());
            assertEquals(minor, md.getDatabaseMinorVersion());
            try {
                // getTables throws SQLFeatureNotSupportedException with SQLSTATE 0A000 instead of
                // querying the catalog.
                md.getTables(null, null, "%", null);
                fail("no error");
            } catch (SQLFeatureNotSupportedException e) {
                assertEquals("0A000", e.getSQLState());
            }
        }
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception
    {
        try {
            // close runs only if the login succeeds; a refusal arrives as the SQLException from
            // getConnection.
            DriverManager.getConnection(url, "app", "wrong").close();
            fail("no error");
        } catch (SQLException e) {
            // 28000 is the standard SQLSTATE for invalid authorization.
            assertEquals(e.getMessage(), "28000", e.getSQLState());
        }
    }
}
