package com.dalretec.jdbc.db2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;

import org.apache.derby.drda.NetworkServerControl;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.rules.ExternalResource;

/**
 * The DB2 driver against Derby's network server, started here on 127.0.0.1 and a free port with
 * its own users (app/app): connect, statements, commit and rollback, queries, a refused login.
 */
public class DB2ConnectionTest
{
    static NetworkServerControl server;
    static String url;

    @BeforeClass
    public static void startServer() throws Exception
    {
        File home = Files.createTempDirectory("derby").toFile();
        System.setProperty("derby.system.home", home.getPath());
        System.setProperty("derby.connection.requireAuthentication", "true");
        System.setProperty("derby.authentication.provider", "BUILTIN");
        // the driver sends the user name in upper case (ClientCodepage other than 1208)
        System.setProperty("derby.user.APP", "app");
        int port;
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            port = s.getLocalPort();
        }
        server = new NetworkServerControl(InetAddress.getByName("127.0.0.1"), port, "APP", "app");
        server.start(new PrintWriter(new java.io.StringWriter()));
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
        url = "jdbc:dalretec:db2://127.0.0.1:" + port + ";DatabaseName=db2t;ProductId=DNC10030";
    }

    @AfterClass
    public static void stopServer() throws Exception
    {
        server.shutdown();
    }

    /** The server for another test class: started before its tests, stopped after them. */
    static final ExternalResource SERVER = new ExternalResource() {
        protected void before() throws Throwable { startServer(); }
        protected void after() { try { stopServer(); } catch (Exception e) { throw new IllegalStateException(e); } }
    };

    static Connection connect() throws SQLException
    {
        return DriverManager.getConnection(url, "app", "app");
    }

    @Test
    public void connectAndExecute() throws Exception
    {
        try (Connection c = connect(); Statement s = c.createStatement()) {
            assertFalse(s.execute("CREATE TABLE t1 (id INTEGER NOT NULL, name VARCHAR(20))"));
            assertEquals(3, s.executeUpdate("INSERT INTO t1 VALUES (1, 'one'), (2, 'two'), (3, NULL)"));
            assertEquals(2, s.executeUpdate("UPDATE t1 SET name = 'x' WHERE id > 1"));
            try {
                s.executeUpdate("INSERT INTO missing VALUES (1)");
                fail("no error");
            } catch (SQLException e) {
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
            c.setAutoCommit(false);
            assertEquals(2, s.executeUpdate("INSERT INTO t2 VALUES (1), (2)"));
            c.commit();
            assertEquals(1, s.executeUpdate("DELETE FROM t2 WHERE id = 1"));
            c.rollback();
            // the other connection deletes both committed rows: none was left deleted
            assertEquals(2, o.executeUpdate("DELETE FROM t2"));
        }
    }

    @Test
    public void queryOfEachTypeWithNullsOverManyBlocks() throws Exception
    {
        try (Connection c = connect(); Statement s = c.createStatement()) {
            s.execute("CREATE TABLE t3 (i INTEGER, b BIGINT, sm SMALLINT, d DOUBLE, r REAL, ch CHAR(5),"
                    + " v VARCHAR(80), dt DATE, ts TIMESTAMP)");
            s.execute("INSERT INTO t3 VALUES (1, 9000000000, 7, 2.5, 1.25, 'ab', 'text', '2024-02-29',"
                    + " '2024-02-29 13:45:10.123456'), (NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL)");
            s.execute("INSERT INTO t3 (i, v) VALUES (2, 'a row long enough to fill the query blocks sooner')");
            for (int k = 0; k < 11; k++)
                s.execute("INSERT INTO t3 (i, v) SELECT i + (SELECT MAX(i) FROM t3), v FROM t3 WHERE i > 1");
            try (ResultSet rs = s.executeQuery("SELECT * FROM t3 ORDER BY i")) {
                ResultSetMetaData md = rs.getMetaData();
                assertEquals(9, md.getColumnCount());
                String[] names = { "I", "B", "SM", "D", "R", "CH", "V", "DT", "TS" };
                int[] types = { Types.INTEGER, Types.BIGINT, Types.SMALLINT, Types.DOUBLE, Types.REAL, Types.CHAR,
                        Types.VARCHAR, Types.DATE, Types.TIMESTAMP };
                for (int i = 0; i < names.length; i++) {
                    assertEquals(names[i], md.getColumnName(i + 1));
                    assertEquals(names[i], types[i], md.getColumnType(i + 1));
                    assertEquals(ResultSetMetaData.columnNullable, md.isNullable(i + 1));
                }
                assertEquals(80, md.getPrecision(7));
                assertEquals(6, md.getScale(9));

                assertTrue(rs.next());
                assertEquals(1, rs.getInt(1));
                assertEquals(9000000000L, rs.getLong(2));
                assertEquals(7, rs.getShort(3));
                assertEquals(2.5, rs.getDouble(4), 0);
                assertEquals(1.25f, rs.getFloat(5), 0);
                assertEquals("ab   ", rs.getString(6));
                assertEquals("text", rs.getString(7));
                assertEquals(Date.valueOf("2024-02-29"), rs.getDate(8));
                assertEquals(Timestamp.valueOf("2024-02-29 13:45:10.123456"), rs.getTimestamp(9));
                int rows = 1;
                long sum = 1;
                boolean nullRow = false;
                while (rs.next()) {
                    rows++;
                    sum += rs.getInt(1);
                    if (rs.wasNull()) {
                        nullRow = true;
                        for (int i = 1; i <= 9; i++)
                            assertNull(rs.getObject(i));
                    } else {
                        assertEquals("a row long enough to fill the query blocks sooner", rs.getString(7));
                        assertNull(rs.getObject(2));
                    }
                }
                assertTrue(nullRow);
                assertEquals(2 + 2048, rows);
                assertEquals(1 + 2048L * 2049, sum);  // 1, then 2, 4, ..., 4096
            }
            // the connection goes on after a statement the server can't prepare
            try {
                s.executeQuery("SELECT nope FROM t3");
                fail("no error");
            } catch (SQLException e) {
                assertEquals("42X04", e.getSQLState());
            }
            try (ResultSet rs = s.executeQuery("SELECT COUNT(*) FROM t3")) {
                assertTrue(rs.next());
                assertEquals(2050, rs.getInt(1));
            }
        }
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception
    {
        try {
            DriverManager.getConnection(url, "app", "wrong").close();
            fail("no error");
        } catch (SQLException e) {
            assertEquals(e.getMessage(), "28000", e.getSQLState());
        }
    }
}
