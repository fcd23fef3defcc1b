/*
 * Runs JDBC calls against a live MariaDB server reached through MySQLServer.connect and checks
 * what the driver returns: values of many column types, result-set metadata, the results of a
 * multi-statement call, and case sensitivity taken from collations. roundTrip recreates the
 * jdbc_types table, inserts one fully filled row and one all-NULL row, and reads both back. The
 * two value tests run it with and without the InOrderColumnAccess URL suffix, so both read paths
 * must meet the same expectations. The tests share one database, so tables are created with IF NOT
 * EXISTS, and only roundTrip drops and refills jdbc_types.
 */
package com.dalretec.jdbc.mysql;

import static org.junit.Assert.*;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;

import org.junit.Test;

public class MySQLQueryTest
{
    /**
     * The columns come in this order on purpose: the NULL loop in roundTrip reads indexes 2 to 12
     * by position, so adding, removing or reordering columns means changing that loop and the
     * INSERT too. BIGINT UNSIGNED can hold values above Long.MAX_VALUE, and DATETIME(6) keeps
     * microseconds.
     */
    static final String CREATE = "CREATE TABLE IF NOT EXISTS jdbc_types (id INT, big BIGINT UNSIGNED,"
        + " price DECIMAL(10,2), ratio DOUBLE, name VARCHAR(40), code CHAR(3), day DATE, at TIME,"
        + " stamp DATETIME(6), flag BIT(1), note TEXT, data BLOB)";

    /** Creates the table, fills it and reads it back; InOrderColumnAccess streams the rows. */
    private void roundTrip(String extra) throws SQLException
    {
        // extra is appended to the URL right after the database name, so it must be empty or start
        // with ';'.
        try (Connection c = MySQLServer.connect(extra); Statement s = c.createStatement())
        {
            // Dropping first makes the row count and the ORDER BY result exact even if an earlier
            // run left rows behind; CREATE ... IF NOT EXISTS alone would keep them.
            s.executeUpdate("DROP TABLE IF EXISTS jdbc_types");
            s.executeUpdate(CREATE);
            // The 2 is the update count of one multi-row INSERT. 18446744073709551615 is 2^64-1,
            // the largest BIGINT UNSIGNED value, which does not fit in a Java long.
            assertEquals(2, s.executeUpdate("INSERT INTO jdbc_types VALUES (1, 18446744073709551615,"
                + " -12.50, 0.25, 'first', 'abc', '2024-02-29', '13:45:10', '2024-02-29 13:45:10.123456',"
                + " b'1', 'some text', x'00FF10'), (2, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL,"
                + " NULL, NULL)"));
            ResultSet rs = s.executeQuery("SELECT * FROM jdbc_types ORDER BY id");
            assertTrue(rs.next());
            assertEquals(1, rs.getInt("id"));
            // getObject is used rather than getLong because the unsigned value is out of long
            // range; the driver must hand it back as a BigDecimal.
            assertEquals(new BigDecimal("18446744073709551615"), rs.getObject("big"));
            // BigDecimal.equals also compares scale, so a result of -12.5 would fail; the
            // DECIMAL(10,2) scale of 2 has to survive.
            assertEquals(new BigDecimal("-12.50"), rs.getBigDecimal("price"));
            assertEquals(0.25, rs.getDouble("ratio"), 0);
            assertEquals("first", rs.getString("name"));
            assertEquals("abc", rs.getString("code"));
            assertEquals(java.sql.Date.valueOf("2024-02-29"), rs.getDate("day"));
            assertEquals(java.sql.Time.valueOf("13:45:10"), rs.getTime("at"));
            // Timestamp equality includes the nanos, so all six fraction digits must be kept.
            assertEquals(Timestamp.valueOf("2024-02-29 13:45:10.123456"), rs.getTimestamp("stamp"));
            assertTrue(rs.getBoolean("flag"));
            assertEquals("some text", rs.getString("note"));
            // The x'00FF10' literal must come back as these three bytes, including the zero byte
            // and the byte with its high bit set.
            assertArrayEquals(new byte[] {0, (byte) 0xFF, 0x10}, rs.getBytes("data"));
            assertTrue(rs.next());
            // Columns 2 to 12 are every column after id; in the second row each was inserted as
            // NULL, so each getObject must give null and set wasNull.
            for (int i = 2; i <= 12; i++)
            {
                assertNull(rs.getObject(i));
                assertTrue(rs.wasNull());
            }
            // Exactly two rows; a third would mean old data survived the DROP.
            assertFalse(rs.next());
        }
    }

    @Test
    public void rowsComeBackWithTheirValues() throws SQLException
    {
        roundTrip("");
    }

    @Test
    public void streamedRowsComeBackWithTheirValues() throws SQLException
    {
        // The suffix turns on the InOrderColumnAccess setting; roundTrip reads each row's columns
        // in table order, left to right.
        roundTrip(";InOrderColumnAccess=true");
    }

    @Test
    public void metaDataGivesTypeNamePrecisionAndScale() throws SQLException
    {
        try (Connection c = MySQLServer.connect(""); Statement s = c.createStatement())
        {
            // No rows are needed because only the metadata of the SELECT is checked, so the table
            // is created if absent and not refilled.
            s.executeUpdate(CREATE);
            ResultSetMetaData md = s.executeQuery("SELECT id, big, price, name AS label, code, stamp, data FROM jdbc_types").getMetaData();
            assertEquals(7, md.getColumnCount());
            int[] types = {Types.INTEGER, Types.DECIMAL, Types.DECIMAL, Types.VARCHAR, Types.CHAR, Types.TIMESTAMP, Types.LONGVARBINARY};
            String[] names = {"INTEGER", "BIGINT UNSIGNED", "DECIMAL", "VARCHAR", "CHAR", "DATETIME", "BLOB"};
            // Precision 20 is the digit count of the unsigned BIGINT, 26 for DATETIME(6) is 19
            // characters plus a point and six fraction digits, and 65535 is the BLOB size.
            int[] precisions = {10, 20, 10, 40, 3, 26, 65535};
            for (int i = 1; i <= 7; i++)
            {
                assertEquals(types[i - 1], md.getColumnType(i));
                assertEquals(names[i - 1], md.getColumnTypeName(i));
                assertEquals(precisions[i - 1], md.getPrecision(i));
            }
            // Scale is checked only for price, the DECIMAL(10,2) column.
            assertEquals(2, md.getScale(3));
            // Column 4 is selected as name AS label: the label is the alias, while the table name
            // is still the source table.
            assertEquals("label", md.getColumnLabel(4));
            assertEquals("jdbc_types", md.getTableName(4));
            // Column 2 is big, the unsigned BIGINT.
            assertFalse(md.isSigned(2));
        }
    }

    @Test
    public void eachResultOfAMultiStatementIsReadInTurn() throws SQLException
    {
        try (Connection c = MySQLServer.connect(""); Statement s = c.createStatement())
        {
            // execute returns true because the first result is a result set; the DO statement in
            // the middle gives an update count rather than rows.
            assertTrue(s.execute("SELECT 1; DO 0; SELECT 2"));
            ResultSet rs = s.getResultSet();
            assertTrue(rs.next());
            assertEquals(1, rs.getInt(1));
            // getMoreResults returns false both for an update count and at the end; getUpdateCount
            // tells them apart, 0 here and -1 after the last result.
            assertFalse(s.getMoreResults());
            assertEquals(0, s.getUpdateCount());
            assertTrue(s.getMoreResults());
            rs = s.getResultSet();
            assertTrue(rs.next());
            assertEquals(2, rs.getInt(1));
            assertFalse(s.getMoreResults());
            assertEquals(-1, s.getUpdateCount());
        }
    }

    @Test
    public void caseSensitivityComesFromTheCollation() throws SQLException
    {
        try (Connection c = MySQLServer.connect(""); Statement s = c.createStatement())
        {
            // utf8mb4_bin compares bytes, so column a is case sensitive; utf8mb4_general_ci
            // ignores case, so column b is not.
            s.executeUpdate("CREATE TABLE IF NOT EXISTS jdbc_collation (a VARCHAR(5) COLLATE utf8mb4_bin, b VARCHAR(5) COLLATE utf8mb4_general_ci)");
            ResultSetMetaData md = s.executeQuery("SELECT a, b FROM jdbc_collation").getMetaData();
            assertTrue(md.isCaseSensitive(1));
            assertFalse(md.isCaseSensitive(2));
        }
    }
}
