/*
 * Exercises the spy logger through real connections of the MySQL driver. Each test builds a URL
 * whose SpyAttributes value picks the log destination and options: a file, System.out or a socket.
 * The test then makes JDBC calls and matches the logged text with regular expressions. The log
 * shows, per call, the object and its id, the method signature, one line per argument and an OK
 * line with the result. Malformed attributes are expected to fail the connection with SQLState
 * HY024. The last test wraps a proxy PooledConnection directly in SpyPooledConnection.
 */
package com.dalretec.jdbcspymysql;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.PooledConnection;

import org.junit.Test;

/**
 * Spy logging through the MySQL driver, against the MariaDB server named by the system properties
 * mysql.host, mysql.port, mysql.user, mysql.password and mysql.database (127.0.0.1:3306, test/test,
 * database test by default).
 */
public class SpyConnectionTest
{
    static {
        try
        {
            // The driver class must load before any test. If it is missing, the whole class fails
            // with ExceptionInInitializerError.
            Class.forName("com.dalretec.jdbc.mysql.MySQLDriver");
        }
        catch (ClassNotFoundException e)
        {
            throw new ExceptionInInitializerError(e);
        }
    }

    private static String setting(String name, String dflt)
    {
        // Reads the system property with the "mysql." prefix, falling back to the given default.
        return System.getProperty("mysql." + name, dflt);
    }

    private static Connection connect(String spyAttributes) throws SQLException
    {
        // spyAttributes is appended as given. The tests pass either a bare "log=..." or a
        // parenthesised list such as "(log=...;key=value)".
        return DriverManager.getConnection("jdbc:dalretec:mysql://" + setting("host", "127.0.0.1") + ":"
            + setting("port", "3306") + ";DatabaseName=" + setting("database", "test")
            + ";SpyAttributes=" + spyAttributes, setting("user", "test"), setting("password", "test"));
    }

    private static File tempLog() throws Exception
    {
        // Each test gets its own file, removed when the JVM exits.
        File f = File.createTempFile("spy", ".log");
        f.deleteOnExit();
        return f;
    }

    private static String read(File f) throws Exception
    {
        // Decodes with the platform default charset.
        return new String(Files.readAllBytes(f.toPath()));
    }

    @Test
    public void fileLogsConnectionAndMetaDataCallsWithArgumentsResultsAndTimes() throws Exception
    {
        File log = tempLog();
        // timestamp=yes puts a date and time before every line of the file log.
        Connection c = connect("(log=(file)" + log + ";timestamp=yes)");
        c.setAutoCommit(false);
        DatabaseMetaData md = c.getMetaData();
        md.supportsResultSetType(ResultSet.TYPE_FORWARD_ONLY);
        // The metadata hands back the same spy object that the caller holds.
        assertSame(c, md.getConnection());
        c.close();
        // Called after close, so the check below can show that nothing more is logged.
        c.isClosed();

        String text = read(log);
        // Expects the method line after a timestamp, then "autoCommit = false" and then OK with
        // the elapsed milliseconds. Each of those two lines starts with two space-free tokens, the
        // date and the time.
        assertTrue(text, text.matches("(?s).*\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d+ "
            + "Connection\\[\\d+\\]\\.setAutoCommit\\(boolean autoCommit\\)\n"
            + "\\S+ \\S+ autoCommit = false\n\\S+ \\S+ OK \\[[0-9.]+ ms\\]\n.*"));
        // 1003 is the int value of ResultSet.TYPE_FORWARD_ONLY; a boolean result is shown in
        // parentheses after OK.
        assertTrue(text, text.matches("(?s).*DatabaseMetaData\\[\\d+\\]\\.supportsResultSetType\\(int type\\)\n"
            + "\\S+ \\S+ type = 1003\n\\S+ \\S+ OK \\(true\\) \\[[0-9.]+ ms\\]\n.*"));
        assertTrue(text, text.contains(".close()"));
        // after close the log is shut: later calls go nowhere
        assertFalse(text, text.contains(".isClosed()"));
    }

    @Test
    public void systemOutPrintsTheSameLog() throws Exception
    {
        // System.out is swapped for a buffer and restored in finally, so a failure cannot leave
        // the buffer in place.
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true));
        try
        {
            Connection c = connect("log=System.out");
            c.getMetaData().supportsConvert(4, 12);
            c.close();
        }
        finally
        {
            System.setOut(out);
        }
        // Without timestamp the lines carry no prefix; each argument still gets its own line.
        assertTrue(buf.toString(), buf.toString().matches("(?s).*DatabaseMetaData\\[\\d+\\]\\.supportsConvert"
            + "\\(int fromType, int toType\\)\nfromType = 4\ntoType = 12\nOK \\((true|false)\\)\n.*"));
    }

    @Test
    public void logISLogsTheReadsOfAStreamTheConnectionHandsOut() throws Exception
    {
        File log = tempLog();
        // logIS=yes makes streams handed out by the connection log their reads too.
        Connection c = connect("(log=(file)" + log + ";logIS=yes)");
        // x'0A0B' is a two-byte binary value, so the first read returns 0x0A, which is 10.
        ResultSet rs = c.createStatement().executeQuery("SELECT x'0A0B'");
        rs.next();
        InputStream in = rs.getBinaryStream(1);
        assertEquals(10, in.read());
        c.close();
        assertTrue(read(log), read(log).matches("(?s).*InputStream\\[\\d+\\]\\.read\\(\\)\nOK \\(10\\)\n.*"));
    }

    @Test
    public void failedCallLogsItsSQLExceptionBeforeTheCallerGetsIt() throws Exception
    {
        File log = tempLog();
        // The bare form without parentheses is enough when only the destination is given.
        Connection c = connect("log=(file)" + log);
        try
        {
            c.setCatalog("no_such_database_here");
            fail();
        }
        catch (SQLException e)
        {
            // The file already holds the exception text between *** marks when the catch runs, so
            // the logging happens before the caller receives it.
            assertTrue(read(log), read(log).contains("***" + e + "***"));
        }
        c.close();
    }

    @Test
    public void linelimitCutsLongLines() throws Exception
    {
        File log = tempLog();
        // linelimit=20 caps each logged line at 20 characters.
        Connection c = connect("(log=(file)" + log + ";linelimit=20)");
        c.setAutoCommit(true);
        c.close();
        for (String line : Files.readAllLines(log.toPath()))
            assertTrue(line, line.length() <= 20);
        // The method line is cut before its '(': after "Connection[n].setA" comes no '(' before
        // the line ends.
        assertTrue(read(log), read(log).matches("(?s).*\nConnection\\[\\d+\\]\\.setA[^(\n]*\n.*"));
    }

    @Test
    public void socketSendsTheLogToAListener() throws Exception
    {
        // Port 0 on loopback, with a backlog of one, since one client connects.
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        ExecutorService pool = Executors.newSingleThreadExecutor();
        try
        {
            // A background task accepts one connection and collects its lines until the spy closes
            // the socket on c.close().
            Future<List<String>> lines = pool.submit(() -> {
                try (Socket s = server.accept())
                {
                    return new BufferedReader(new InputStreamReader(s.getInputStream())).lines()
                        .collect(java.util.stream.Collectors.toList());
                }
            });
            Connection c = connect("log=(socket)127.0.0.1:" + server.getLocalPort());
            c.getAutoCommit();
            c.close();
            // Waits at most 10 seconds, so a log that never closes fails the test instead of
            // hanging.
            List<String> got = lines.get(10, TimeUnit.SECONDS);
            assertEquals("#logserver#", got.get(0));
            // List.toString joins the lines with ", ", so the method line and its OK line match as
            // one string.
            assertTrue(got.toString(), got.toString().matches(".*Connection\\[\\d+\\]\\.getAutoCommit\\(\\), OK \\(true\\).*"));
        }
        finally
        {
            pool.shutdownNow();
            server.close();
        }
    }

    @Test
    public void malformedAttributesGiveSQLException() throws Exception
    {
        // Each string is expected to be rejected with SQLState HY024.
        String[] bad = {
            "(log=System.out",                // no ')'
            "(log=System.out;colour=red)",    // unknown key
            "(log=System.out;timestamp=maybe)", // a value SpyConfig does not know
            "(log=System.out;linelimit)",     // no '='
            "log=(nowhere)x",                 // no such destination
            "timestamp=yes",                  // no destination at all
        };
        for (String attributes : bad)
        {
            try
            {
                // If a connection does open, it is closed before the test fails.
                connect(attributes).close();
                fail(attributes);
            }
            catch (SQLException e)
            {
                assertEquals(attributes, "HY024", e.getSQLState());
            }
        }
    }

    @Test
    public void pooledConnectionLogsItsConnectionsAndIsTheSourceOfItsEvents() throws Exception
    {
        File log = tempLog();
        // Empty attributes, so calls on the physical connection itself are not logged.
        Connection physical = connect("");
        List<ConnectionEventListener> added = new ArrayList<ConnectionEventListener>();
        PooledConnection real = (PooledConnection) java.lang.reflect.Proxy.newProxyInstance(
            getClass().getClassLoader(), new Class<?>[] {PooledConnection.class}, (p, m, a) -> {
                if (m.getName().equals("getConnection"))
                    return physical;
                if (m.getName().equals("addConnectionEventListener"))
                    added.add((ConnectionEventListener) a[0]);
                if (m.getName().equals("close"))
                    physical.close();
                return null;
            });
        PooledConnection spy = new SpyPooledConnection(real, SpyLogger.create("log=(file)" + log));
        Object[] source = new Object[1];
        spy.addConnectionEventListener(new ConnectionEventListener()
        {
            public void connectionClosed(ConnectionEvent event) { source[0] = event.getSource(); }
            public void connectionErrorOccurred(ConnectionEvent event) { }
        });
        spy.getConnection().getAutoCommit();
        added.get(0).connectionClosed(new ConnectionEvent(real));
        spy.close();

        // The caller's listener sees the spy as the source, not the wrapped object.
        assertSame(spy, source[0]);
        // Expects the getConnection call and its Connection result, then the logged call on that
        // connection, then the listener call.
        assertTrue(read(log), read(log).matches("(?s).*PooledConnection\\[\\d+\\]\\.getConnection\\(\\)\nOK \\("
            + "Connection\\[\\d+\\]\\)\n\nConnection\\[\\d+\\]\\.getAutoCommit\\(\\)\nOK \\(true\\)\n"
            + "ConnectionEventListener\\[\\d+\\]\\.connectionClosed.*"));
    }
}
