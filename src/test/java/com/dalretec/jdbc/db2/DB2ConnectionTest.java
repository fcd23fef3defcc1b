package com.dalretec.jdbc.db2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.derby.drda.NetworkServerControl;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The DB2 driver against Derby's network server, started here on 127.0.0.1 and a free port with
 * its own users (app/app): connect, statements, commit and rollback, a refused login.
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
