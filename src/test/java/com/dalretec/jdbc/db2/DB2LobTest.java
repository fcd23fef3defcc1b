/*
 * Checks that BLOB and CLOB values travel correctly between the driver and Derby's network server,
 * including null, empty, large and paired values. The read tests create and fill a table through
 * the embedded Derby driver on the same database, then read it back over the network through
 * DB2ConnectionTest.connect(). The parameter tests send the values through the driver itself and
 * read them back on the same connection. Each test uses its own table, and the class rule shares
 * the one server across all tests. The last test checks that a refused LOB parameter leaves the
 * connection usable.
 */
package com.dalretec.jdbc.db2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.sql.Clob;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;

/**
 * LOB columns against Derby's network server (started as DB2ConnectionTest starts it): Derby
 * sends each LOB value in an EXTDTA after the row's QRYDTA and ends the query block there.
 */
public class DB2LobTest
{
    /**
     * JUnit runs this shared rule's before and after once around the whole class, so the server is
     * up for every test here.
     */
    @ClassRule
    public static final ExternalResource server = DB2ConnectionTest.SERVER;

    @Test
    public void blobValuesNullAndLargerThanOneDss() throws Exception
    {
        // 100000 bytes is far more than one DRDA DSS segment carries, so this value must come back
        // split over continued segments.
        byte[] large = new byte[100000];
        // Because 7 is odd, i * 7 taken modulo 256 hits each byte value exactly once per 256
        // indexes, so a three-byte run has a single match in each period.
        for (int i = 0; i < large.length; i++)
            large[i] = (byte) (i * 7);
        // the rows go in through the engine the server runs on
        try (Connection e = DriverManager.getConnection("jdbc:derby:db2t", "APP", "app");
             Statement s = e.createStatement()) {
            s.executeUpdate("CREATE TABLE blobs (id INTEGER, b BLOB(1M))");
            try (PreparedStatement p = e.prepareStatement("INSERT INTO blobs VALUES (?, ?)")) {
                p.setInt(1, 1);
                p.setBytes(2, new byte[] {1, 2, 3});
                p.executeUpdate();
                p.setInt(1, 2);
                // Row 2 holds SQL NULL, which the reads below expect as a null array with wasNull
                // set.
                p.setNull(2, java.sql.Types.BLOB);
                p.executeUpdate();
                p.setInt(1, 3);
                p.setBytes(2, large);
                p.executeUpdate();
            }
        }
        // ORDER BY id fixes the row order that the asserts below step through.
        try (Connection c = DB2ConnectionTest.connect(); Statement s = c.createStatement();
             ResultSet rs = s.executeQuery("SELECT id, b FROM blobs ORDER BY id")) {
            assertTrue(rs.next());
            assertArrayEquals(new byte[] {1, 2, 3}, rs.getBytes(2));
            assertTrue(rs.next());
            assertNull(rs.getBytes(2));
            assertTrue(rs.wasNull());
            assertTrue(rs.next());
            Blob b = rs.getBlob(2);
            assertEquals(large.length, b.length());
            assertArrayEquals(large, b.getBytes(1, large.length));
            // JDBC LOB positions start at 1, so position 70001 is array index 70000, deep inside
            // the value's later segments.
            assertArrayEquals(new byte[] {large[70000], large[70001]}, b.getBytes(70001, 2));
            // the bytes repeat every 256, so those at 500 are first found at 244 (position 245)
            assertEquals(245, b.position(new byte[] {large[500], large[501], large[502]}, 1));
            try (InputStream in = b.getBinaryStream()) {
                // read() returns 0 to 255, so the signed byte is masked before comparing.
                assertEquals(large[0] & 0xFF, in.read());
            }
            // Exactly three rows were inserted, so a fourth next() must be false.
            assertFalse(rs.next());
        }
    }

    @Test
    public void clobValuesNullAndLargerThanOneDss() throws Exception
    {
        StringBuilder b = new StringBuilder();
        // Each piece carries two non-ASCII characters, so the test shows characters and not just
        // ASCII bytes survive the trip; the loop stops once the text reaches 70000 characters.
        for (int i = 0; b.length() < 70000; i++)
            b.append("row ").append(i).append(" \u00e9t\u00e9; ");
        String large = b.toString();
        try (Connection e = DriverManager.getConnection("jdbc:derby:db2t", "APP", "app");
             Statement s = e.createStatement()) {
            s.executeUpdate("CREATE TABLE clobs (id INTEGER, c CLOB(1M))");
            try (PreparedStatement p = e.prepareStatement("INSERT INTO clobs VALUES (?, ?)")) {
                p.setInt(1, 1);
                p.setString(2, "short text");
                p.executeUpdate();
                p.setInt(1, 2);
                p.setNull(2, java.sql.Types.CLOB);
                p.executeUpdate();
                p.setInt(1, 3);
                p.setString(2, large);
                p.executeUpdate();
            }
        }
        try (Connection c = DB2ConnectionTest.connect(); Statement s = c.createStatement();
             ResultSet rs = s.executeQuery("SELECT id, c FROM clobs ORDER BY id")) {
            assertTrue(rs.next());
            assertEquals("short text", rs.getString(2));
            assertTrue(rs.next());
            assertNull(rs.getString(2));
            assertTrue(rs.wasNull());
            // On the null row getClob must also return null, not an empty Clob.
            assertNull(rs.getClob(2));
            assertTrue(rs.next());
            Clob clob = rs.getClob(2);
            assertEquals(large.length(), clob.length());
            assertEquals(large, clob.getSubString(1, large.length()));
            // Position 60001 is 1-based, matching substring start index 60000, and 10 characters
            // are taken.
            assertEquals(large.substring(60000, 60010), clob.getSubString(60001, 10));
            // Clob.position is 1-based while indexOf is 0-based, hence the +1.
            assertEquals(large.indexOf("row 5000 ") + 1, clob.position("row 5000 ", 1));
            try (Reader in = clob.getCharacterStream()) {
                // The text starts with "row 0", so the stream's first character is 'r'.
                assertEquals('r', in.read());
            }
            assertFalse(rs.next());
        }
    }

    @Test
    public void twoLobColumnsInARow() throws Exception
    {
        // the row's LOB values come in EXTDTAs chained one after another
        try (Connection e = DriverManager.getConnection("jdbc:derby:db2t", "APP", "app");
             Statement s = e.createStatement()) {
            s.executeUpdate("CREATE TABLE lobs2 (id INTEGER, c CLOB(1M), b BLOB(1M))");
            try (PreparedStatement p = e.prepareStatement("INSERT INTO lobs2 VALUES (?, ?, ?)")) {
                for (int i = 1; i <= 2; i++) {
                    p.setInt(1, i);
                    p.setString(2, "text " + i);
                    p.setBytes(3, new byte[] {(byte) i});
                    p.executeUpdate();
                }
            }
        }
        try (Connection c = DB2ConnectionTest.connect(); Statement s = c.createStatement();
             ResultSet rs = s.executeQuery("SELECT id, c, b FROM lobs2 ORDER BY id")) {
            // Two rows make sure the second row's LOB values are read after the first row's
            // chained values and not mixed with them.
            for (int i = 1; i <= 2; i++) {
                assertTrue(rs.next());
                assertEquals(i, rs.getInt(1));
                assertEquals("text " + i, rs.getString(2));
                assertArrayEquals(new byte[] {(byte) i}, rs.getBytes(3));
            }
            assertFalse(rs.next());
        }
    }

    @Test
    public void lobParametersInsertedQueriedAndReadBack() throws Exception
    {
        // values over one DSS segment go in continued EXTDTA segments after the row
        byte[] large = new byte[70000];
        for (int i = 0; i < large.length; i++)
            large[i] = (byte) (i * 3);
        StringBuilder b = new StringBuilder();
        for (int i = 0; b.length() < 40000; i++)
            b.append("line ").append(i).append(" \u00e9; ");
        String text = b.toString();
        // Here the table is created and filled through the driver itself, so the LOB values go to
        // the server as parameters.
        try (Connection c = DB2ConnectionTest.connect(); Statement s = c.createStatement()) {
            s.executeUpdate("CREATE TABLE lobp (id INTEGER, b BLOB(1M), c CLOB(1M))");
            try (PreparedStatement p = c.prepareStatement("INSERT INTO lobp VALUES (?, ?, ?)")) {
                p.setInt(1, 1);
                // The length argument tells the driver to read exactly 70000 bytes from the
                // stream.
                p.setBlob(2, new ByteArrayInputStream(large), large.length);
                // a text longer than a VARCHAR holds goes as a CLOB
                p.setString(3, text);
                assertEquals(1, p.executeUpdate());
                p.setInt(1, 2);
                // Row 2 sends both LOB parameters as SQL NULL.
                p.setNull(2, Types.BLOB);
                p.setNull(3, Types.CLOB);
                assertEquals(1, p.executeUpdate());
                // an empty LOB has a length of 0 in the row and no EXTDTA
                p.setInt(1, 3);
                p.setBytes(2, new byte[0]);
                p.setClob(3, new StringReader(""), 0);
                assertEquals(1, p.executeUpdate());
            }
            try (ResultSet rs = s.executeQuery("SELECT id, b, c FROM lobp ORDER BY id")) {
                assertTrue(rs.next());
                assertArrayEquals(large, rs.getBytes(2));
                assertEquals(text, rs.getString(3));
                assertTrue(rs.next());
                assertNull(rs.getBytes(2));
                assertNull(rs.getString(3));
                assertTrue(rs.next());
                // Empty values come back as an empty array and an empty string, not null, which
                // keeps row 3 apart from row 2.
                assertArrayEquals(new byte[0], rs.getBytes(2));
                assertEquals("", rs.getString(3));
                assertFalse(rs.next());
            }
            // a query's LOB parameters follow its OPNQRY the same way
            try (PreparedStatement p = c.prepareStatement(
                    "SELECT LENGTH(CAST(? AS BLOB(1M))), CAST(? AS CLOB(1M)) FROM SYSIBM.SYSDUMMY1")) {
                // LENGTH over the cast BLOB returns 70000 only if every byte reached the server.
                p.setBytes(1, large);
                p.setString(2, text);
                try (ResultSet rs = p.executeQuery()) {
                    assertTrue(rs.next());
                    assertEquals(large.length, rs.getInt(1));
                    assertEquals(text, rs.getString(2));
                }
            }
        }
    }

    @Test
    public void lobParameterRefusedAndConnectionGoesOn() throws Exception
    {
        try (Connection c = DB2ConnectionTest.connect(); Statement s = c.createStatement()) {
            // BLOB(10) holds at most 10 bytes, so both inserts tried below are too long.
            s.executeUpdate("CREATE TABLE lobsmall (b BLOB(10))");
            try (PreparedStatement p = c.prepareStatement("INSERT INTO lobsmall VALUES (?)")) {
                // The stream yields 5 bytes but claims 20; the SQLException must come from
                // setBinaryStream itself, since fail() throws an AssertionError that the catch
                // does not take.
                p.setBinaryStream(1, new ByteArrayInputStream(new byte[5]), 20);
                fail("a stream shorter than its length");
            } catch (SQLException e) {
                assertEquals("22001", e.getSQLState());
            }
            try (PreparedStatement p = c.prepareStatement("INSERT INTO lobsmall VALUES (?)")) {
                // the server reads the whole EXTDTA, then refuses the value
                p.setBytes(1, new byte[40000]);
                try {
                    p.executeUpdate();
                    fail("a value longer than the column");
                } catch (SQLException e) {
                    assertEquals("22001", e.getSQLState());
                }
                // The same statement then inserts a 2-byte value, which shows the connection and
                // statement still work after the refusal.
                p.setBytes(1, new byte[] {1, 2});
                assertEquals(1, p.executeUpdate());
            }
        }
    }
}
