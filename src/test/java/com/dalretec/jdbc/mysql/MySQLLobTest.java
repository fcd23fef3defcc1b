/*
 * Round-trips large binary and character data through a table and checks that LOBs come back as
 * the driver's BlobWrapper, ClobImpl and NClobImpl classes. The first test sends a megabyte of
 * bytes and a long multilingual text as streams, then reads and searches both. The second builds
 * LOBs with the connection's create methods, fills them and sends them with setBlob, setClob and
 * setNClob.
 */
package com.dalretec.jdbc.mysql;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Random;

import org.junit.Test;

import com.dalretec.jdbc.mysqlbase.BlobWrapper;
import com.dalretec.jdbc.mysqlbase.ClobImpl;
import com.dalretec.jdbc.mysqlbase.NClobImpl;

public class MySQLLobTest
{
    /** A 1 MB blob and a non-ASCII text go in as streams and come back as the driver's LOBs. */
    @Test
    public void lobsGoInAsStreamsAndComeBackEqualAndSearchable() throws SQLException, IOException
    {
        // 1 << 20 is 1,048,576 bytes; the fixed seed 5 makes the data the same on every run.
        byte[] data = new byte[1 << 20];
        new Random(5).nextBytes(data);
        byte[] pattern = {'n', 'e', 'e', 'd', 'l', 'e'};
        // The pattern starts at 0-based index 700001, which position reports 1-based as 700002.
        System.arraycopy(pattern, 0, data, 700001, pattern.length);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 2000; i++)
            sb.append("Grüße, ").append(i).append(" € ");
        // The emoji lies outside the Basic Multilingual Plane, so it takes two UTF-16 chars and
        // four UTF-8 bytes, which is why the table uses utf8mb4.
        String text = sb.append("日本語の文 🙂 end").toString();
        try (Connection c = MySQLServer.connect(""); Statement s = c.createStatement())
        {
            s.executeUpdate("DROP TABLE IF EXISTS m5_lobs");
            s.executeUpdate("CREATE TABLE m5_lobs (id INT, data MEDIUMBLOB, note MEDIUMTEXT) CHARACTER SET utf8mb4");
            PreparedStatement p = c.prepareStatement("INSERT INTO m5_lobs VALUES (?, ?, ?)");
            p.setInt(1, 1);
            p.setBinaryStream(2, new ByteArrayInputStream(data), data.length);
            // No length is given, so the driver has to read the reader to its end.
            p.setCharacterStream(3, new StringReader(text));
            assertEquals(1, p.executeUpdate());

            PreparedStatement q = c.prepareStatement("SELECT data, note FROM m5_lobs WHERE id = ?");
            q.setInt(1, 1);
            ResultSet rs = q.executeQuery();
            assertTrue(rs.next());
            Blob blob = rs.getBlob(1);
            assertTrue(blob instanceof BlobWrapper);
            assertEquals(data.length, blob.length());
            assertArrayEquals(data, blob.getBytes(1, data.length));
            assertArrayEquals(data, blob.getBinaryStream().readAllBytes());
            assertEquals(700002, blob.position(pattern, 1));
            Clob clob = rs.getClob(2);
            assertTrue(clob instanceof ClobImpl);
            assertEquals(text, clob.getSubString(1, (int) clob.length()));
            // Clob positions are 1-based, hence indexOf + 1.
            assertEquals(text.indexOf("日本語") + 1, clob.position("日本語", 1));
            assertEquals(text.indexOf("€", 100) + 1, clob.position("€", 100));
            // The same column is read a second time, now as an NClob.
            NClob nclob = rs.getNClob(2);
            assertTrue(nclob instanceof NClobImpl);
            // The last six chars are the two-char emoji and " end"; starting at length - 5 and
            // asking for 10 returns just those six, so a request past the end is cut short.
            assertEquals("🙂 end", nclob.getSubString(nclob.length() - 5, 10));
        }
    }

    /** The connection's own LOBs are the same classes and go in by setBlob and setClob. */
    @Test
    public void createdLobsAreSentBySetBlobAndSetClob() throws SQLException
    {
        try (Connection c = MySQLServer.connect(""); Statement s = c.createStatement())
        {
            s.executeUpdate("DROP TABLE IF EXISTS m5_lobs2");
            s.executeUpdate("CREATE TABLE m5_lobs2 (data BLOB, note TEXT, nnote TEXT)");
            Blob blob = c.createBlob();
            assertTrue(blob instanceof BlobWrapper);
            blob.setBytes(1, new byte[] {1, 2, 3, 4});
            Clob clob = c.createClob();
            assertTrue(clob instanceof ClobImpl);
            clob.setString(1, "çà et là");
            NClob nclob = c.createNClob();
            assertTrue(nclob instanceof NClobImpl);
            nclob.setString(1, "ñ");
            PreparedStatement p = c.prepareStatement("INSERT INTO m5_lobs2 VALUES (?, ?, ?)");
            p.setBlob(1, blob);
            p.setClob(2, clob);
            p.setNClob(3, nclob);
            p.executeUpdate();
            ResultSet rs = s.executeQuery("SELECT data, note, nnote FROM m5_lobs2");
            assertTrue(rs.next());
            // Asking for 10 bytes from a 4-byte blob gives back only the 4 bytes.
            assertArrayEquals(new byte[] {1, 2, 3, 4}, rs.getBlob(1).getBytes(1, 10));
            // Asking for 100 chars likewise returns just the stored text.
            assertEquals("çà et là", rs.getClob(2).getSubString(1, 100));
            assertEquals("ñ", rs.getNClob(3).getSubString(1, 1));
        }
    }
}
