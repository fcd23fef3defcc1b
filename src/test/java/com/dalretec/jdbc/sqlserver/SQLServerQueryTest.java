package com.dalretec.jdbc.sqlserver;

import com.dalretec.stubs.tds.TdsStandInServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The driver through DriverManager against the stand-in TDS server, started on a free port. */
public class SQLServerQueryTest
{
    /**
     * The only shared state: it is set in start() and read by url() and stop(), so no test can
     * connect before start() has run.
     */
    static TdsStandInServer server;

    @BeforeClass
    public static void start() throws Exception
    {
        // Port 0 lets the server take a free port, which url() then reads back through getPort().
        // The credentials here are the ones every test logs in with, and wrongPassword depends on
        // a mismatch with them.
        server = new TdsStandInServer(0, "sa", "secret");
    }

    @AfterClass
    public static void stop() throws Exception
    {
        server.close();
    }

    static String url()
    {
        return "jdbc:dalretec:sqlserver://127.0.0.1:" + server.getPort() + ";DatabaseName=test";
    }

    @Test
    public void connectAndQuery() throws Exception
    {
        // Try-with-resources closes the statement before the connection, in reverse order of
        // opening.
        try (Connection c = DriverManager.getConnection(url(), "sa", "secret"); Statement s = c.createStatement()) {
            // The login's info message is the first warning on the connection, so getWarnings() is
            // expected to be non-null right after connecting.
            assertEquals(5701, c.getWarnings().getErrorCode());     // INFO: changed database context
            assertEquals("test", c.getCatalog());                  // DB_NAME(): the database the login named
            // PRINT produces no result; its text comes back as a warning on the statement.
            s.execute("PRINT 'hello'");
            assertEquals("hello", s.getWarnings().getMessage());
            // DDL reports an update count of 0.
            assertEquals(0, s.executeUpdate("CREATE TABLE q1 (i INT NOT NULL, b BIGINT, si SMALLINT, ti TINYINT, f BIT,"
                + " d DECIMAL(10,2), x FLOAT, r REAL, v NVARCHAR(20), ch NCHAR(3), bin VARBINARY(8), dt DATE,"
                + " tm TIME(3), ts DATETIME2(3))"));
            // One INSERT with two row constructors counts 2. Row 2 sets only i, so columns 2 to 14
            // can all be checked for NULL below.
            assertEquals(2, s.executeUpdate("INSERT INTO q1 VALUES (1, 9000000000, -3, 100, 1, 12.34, 1.5, 2.5,"
                + " N'h\u00e9llo', 'ab', 0x0A0B, '2024-02-29', '13:45:10.250', '2024-02-29 13:45:10.125'),"
                + " (2, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL)"));
            ResultSet rs = s.executeQuery("SELECT * FROM q1 ORDER BY i");
            assertTrue(rs.next());
            assertEquals(1, rs.getInt(1));
            assertEquals(9000000000L, rs.getLong(2));
            assertEquals(-3, rs.getShort(3));
            assertEquals(100, rs.getInt(4));
            assertTrue(rs.getBoolean(5));
            assertEquals(new BigDecimal("12.34"), rs.getBigDecimal(6));
            assertEquals(1.5, rs.getDouble(7), 0);
            assertEquals(2.5f, rs.getFloat(8), 0);
            assertEquals("h\u00e9llo", rs.getString(9));
            // NCHAR(3) pads 'ab' with a trailing space to the declared length.
            assertEquals("ab ", rs.getString(10));
            assertArrayEquals(new byte[] { 10, 11 }, rs.getBytes(11));
            assertEquals(java.sql.Date.valueOf("2024-02-29"), rs.getDate(12));
            // The stored value is 13:45:10.250, but java.sql.Time.toString() drops fractions, so
            // only whole seconds are compared.
            assertEquals("13:45:10", rs.getTime(13).toString());
            assertEquals(java.sql.Timestamp.valueOf("2024-02-29 13:45:10.125"), rs.getTimestamp(14));
            assertTrue(rs.next());
            // Columns 2 to 14 of row 2: each getObject must return null and must also set
            // wasNull().
            for (int i = 2; i <= 14; i++) {
                assertNull(rs.getObject(i));
                assertTrue(rs.wasNull());
            }
            assertFalse(rs.next());
            // Metadata is still readable after next() has run past the last row.
            ResultSetMetaData md = rs.getMetaData();
            assertEquals(Types.INTEGER, md.getColumnType(1));
            assertEquals(ResultSetMetaData.columnNoNulls, md.isNullable(1));
            assertEquals(Types.DECIMAL, md.getColumnType(6));
            assertEquals(10, md.getPrecision(6));
            assertEquals(2, md.getScale(6));
            assertEquals(Types.NVARCHAR, md.getColumnType(9));
            assertEquals(Types.TIMESTAMP, md.getColumnType(14));
            assertEquals("ts", md.getColumnName(14));
            rs.close();

            // one batch, three results: an update count, a result set, an update count
            assertFalse(s.execute("UPDATE q1 SET b = 5 WHERE i = 2; SELECT b FROM q1 WHERE i = 2; DELETE FROM q1"));
            // The batch starts with an update, so execute() returned false and the count is 1:
            // only row i=2 matched.
            assertEquals(1, s.getUpdateCount());
            // This moves to the SELECT's result set, which holds b as just updated to 5.
            assertTrue(s.getMoreResults());
            rs = s.getResultSet();
            assertTrue(rs.next());
            assertEquals(5, rs.getInt(1));
            // The next result is the DELETE's count rather than a result set, so false is
            // returned. The DELETE removed both rows, giving 2.
            assertFalse(s.getMoreResults());
            assertEquals(2, s.getUpdateCount());
            // With no results left, getMoreResults() returns false and getUpdateCount() returns
            // -1, the JDBC end marker.
            assertFalse(s.getMoreResults());
            assertEquals(-1, s.getUpdateCount());

            // With auto-commit off, the insert of row 3 stays open until rollback() undoes it. The
            // table, already emptied by the DELETE, therefore counts 0 below.
            c.setAutoCommit(false);
            s.executeUpdate("INSERT INTO q1 (i) VALUES (3)");
            c.rollback();
            c.setAutoCommit(true);
            rs = s.executeQuery("SELECT COUNT(*) FROM q1");
            assertTrue(rs.next());
            assertEquals(0, rs.getInt(1));
        }
    }

    @Test
    public void preparedStatement() throws Exception
    {
        try (Connection c = DriverManager.getConnection(url(), "sa", "secret"); Statement s = c.createStatement()) {
            s.executeUpdate("CREATE TABLE p1 (i INT, b BIGINT, v NVARCHAR(10), d DECIMAL(12,3), ts DATETIME2(3), bin VARBINARY(4))");
            // One statement reused for three parameter sets, all sent by executeBatch().
            java.sql.PreparedStatement p = c.prepareStatement("INSERT INTO p1 VALUES (?, ?, ?, ?, ?, ?)");
            for (int i = 1; i <= 3; i++) {
                p.setInt(1, i);
                // 10000000000 times i exceeds int range; row 3 holds 30000000000, which is read
                // back at the end.
                p.setLong(2, 10000000000L * i);
                // The apostrophe in "it's" checks that string parameters keep embedded quotes.
                p.setString(3, "it's " + i);
                // -1.5 times i has scale 1 (for i=2, -3.0). The DECIMAL(12,3) column returns it as
                // -3.000.
                p.setBigDecimal(4, new BigDecimal("-1.5").multiply(BigDecimal.valueOf(i)));
                // "2024-01-0" + i gives January 1 to 3, and ".5" is 500 milliseconds.
                p.setTimestamp(5, java.sql.Timestamp.valueOf("2024-01-0" + i + " 10:00:00.5"));
                // Row 3 stores NULL in bin, which is checked by getBytes returning null.
                if (i == 3)
                    p.setNull(6, Types.VARBINARY);
                else
                    p.setBytes(6, new byte[] { (byte) i, -1 });
                p.addBatch();
            }
            // Each of the three batched inserts affects one row.
            assertArrayEquals(new int[] { 1, 1, 1 }, p.executeBatch());
            // The ? inside the quoted '?' is literal text, not a marker, so this statement has one
            // parameter only. With i >= 2, rows 2 and 3 are returned.
            p = c.prepareStatement("SELECT v, d, ts, bin, b FROM p1 WHERE i >= ? AND v <> '?' ORDER BY i");
            p.setInt(1, 2);
            ResultSet rs = p.executeQuery();
            assertTrue(rs.next());
            assertEquals("it's 2", rs.getString(1));
            assertEquals(new BigDecimal("-3.000"), rs.getBigDecimal(2));
            assertEquals(java.sql.Timestamp.valueOf("2024-01-02 10:00:00.5"), rs.getTimestamp(3));
            assertArrayEquals(new byte[] { 2, -1 }, rs.getBytes(4));
            assertTrue(rs.next());
            assertNull(rs.getBytes(4));
            assertEquals(30000000000L, rs.getLong(5));
            assertFalse(rs.next());
            // i < 3 matches rows 1 and 2, so the NULL update counts 2.
            p = c.prepareStatement("UPDATE p1 SET v = ? WHERE i < ?");
            p.setNull(1, Types.NVARCHAR);
            p.setInt(2, 3);
            assertEquals(2, p.executeUpdate());
        }
    }

    @Test
    public void dateParameterGivenAsText() throws Exception
    {
        try (Connection c = DriverManager.getConnection(url(), "sa", "secret"); Statement s = c.createStatement()) {
            s.executeUpdate("CREATE TABLE d1 (id INT, dt DATE)");
            java.sql.PreparedStatement p = c.prepareStatement("INSERT INTO d1 VALUES (?, ?)");
            p.setInt(1, 1);
            p.setObject(2, "2024-02-29", Types.DATE);       // a date without a time part
            assertEquals(1, p.executeUpdate());
            ResultSet rs = s.executeQuery("SELECT dt FROM d1");
            assertTrue(rs.next());
            // The text given with Types.DATE reads back as the same calendar date.
            assertEquals(java.sql.Date.valueOf("2024-02-29"), rs.getDate(1));
        }
    }

    @Test
    public void queryTimeoutCancels() throws Exception
    {
        try (Connection c = DriverManager.getConnection(url(), "sa", "secret"); Statement s = c.createStatement()) {
            // A timeout of one second; the query below is meant to run far longer.
            s.setQueryTimeout(1);
            long start = System.currentTimeMillis();
            try {
                // A cross join of two 100000-row ranges, counting 10^10 rows, so it cannot finish
                // within the timeout.
                s.executeQuery("SELECT COUNT(*) FROM SYSTEM_RANGE(1, 100000) a, SYSTEM_RANGE(1, 100000) b");
                fail();
            } catch (SQLException e) {
                // HY008 is the SQLSTATE for a cancelled operation.
                assertEquals("HY008", e.getSQLState());
            }
            // The 20-second bound shows the query was cut off, not left to run to the end.
            assertTrue(System.currentTimeMillis() - start < 20000);
            // The same statement and connection still work after the cancel.
            ResultSet rs = s.executeQuery("SELECT 7");
            assertTrue(rs.next());
            assertEquals(7, rs.getInt(1));
        }
    }

    @Test
    public void bulkLoadFromCsvAndResultSet() throws Exception
    {
        try (Connection c = DriverManager.getConnection(url(), "sa", "secret"); Statement s = c.createStatement()) {
            // id is an IDENTITY, and the CSV lines carry three fields each, which the assertions
            // find in code, qty and price.
            s.executeUpdate("CREATE TABLE b1 (id INT IDENTITY PRIMARY KEY, code NVARCHAR(20), qty INT, price DECIMAL(8,2))");
            s.executeUpdate("CREATE TABLE b2 (id INT IDENTITY PRIMARY KEY, code NVARCHAR(20), qty INT, price DECIMAL(8,2))");
            java.io.File f = java.io.File.createTempFile("bulk", ".csv");
            f.deleteOnExit();
            // The second record quotes a comma inside the code and leaves qty empty, which arrives
            // as NULL (wasNull at the end). Records end in CRLF.
            java.nio.file.Files.write(f.toPath(), "alpha,3,12.50\r\n\"be,ta\",,0.5\r\n".getBytes("UTF-8"));
            // A fresh loader is taken for each target table: b1 now, then b2.
            com.dalretec.jdbc.extensions.DDBulkLoad load = com.dalretec.jdbc.extensions.DDBulkLoadFactory.getInstance(c);
            load.setTableName("b1");
            // load() returns the number of rows it wrote: two CSV records give 2.
            assertEquals(2, load.load(f.getPath()));
            load = com.dalretec.jdbc.extensions.DDBulkLoadFactory.getInstance(c);
            load.setTableName("b2");
            try (Statement q = c.createStatement()) {
                // This second load reads b1's rows through another open statement on the same
                // connection. The checks on b2 therefore cover both loads.
                assertEquals(2, load.load(q.executeQuery("SELECT code, qty, price FROM b1 ORDER BY id")));
            }
            ResultSet rs = s.executeQuery("SELECT code, qty, price FROM b2 ORDER BY id");
            assertTrue(rs.next());
            assertEquals("alpha", rs.getString(1));
            // The column's scale of 2 keeps the trailing zero in 12.50.
            assertEquals(new BigDecimal("12.50"), rs.getBigDecimal(3));
            assertTrue(rs.next());
            assertEquals("be,ta", rs.getString(1));
            rs.getInt(2);
            assertTrue(rs.wasNull());
        }
    }

    @Test
    public void largeValuesInChunksAndLobs() throws Exception
    {
        StringBuilder text = new StringBuilder();
        // Appends numbered lines holding a non-ASCII é until the text reaches at least 20000
        // characters.
        for (int i = 0; text.length() < 20000; i++)
            text.append("line \u00e9 ").append(i).append('\n');
        // 10000 bytes of i*7 truncated to a byte. For example, index 9999 gives 69993, which is
        // 105 as a byte.
        byte[] bytes = new byte[10000];
        for (int i = 0; i < bytes.length; i++)
            bytes[i] = (byte) (i * 7);
        try (Connection c = DriverManager.getConnection(url(), "sa", "secret"); Statement s = c.createStatement()) {
            // H2 in MSSQLServer mode takes NTEXT as a varchar: its CLOB is what the stand-in sends as ntext
            s.executeUpdate("CREATE TABLE l1 (id INT, v NVARCHAR(MAX), b VARBINARY(MAX), n CLOB, img IMAGE)");
            java.sql.PreparedStatement p = c.prepareStatement("INSERT INTO l1 VALUES (?, ?, ?, ?, ?)");
            p.setInt(1, 1);
            p.setString(2, text.toString());
            p.setBytes(3, bytes);
            // The CLOB and IMAGE columns get their values from streams rather than from strings or
            // arrays.
            p.setCharacterStream(4, new java.io.StringReader(text.toString()));
            p.setBinaryStream(5, new java.io.ByteArrayInputStream(bytes));
            assertEquals(1, p.executeUpdate());
            // Row 2 leaves every large column NULL.
            s.executeUpdate("INSERT INTO l1 (id) VALUES (2)");
            ResultSet rs = s.executeQuery("SELECT v, b, n, img FROM l1 ORDER BY id");
            ResultSetMetaData md = rs.getMetaData();
            // NVARCHAR(MAX) maps to LONGNVARCHAR and IMAGE to LONGVARBINARY, while VARBINARY(MAX)
            // keeps the type name "varbinary".
            assertEquals(Types.LONGNVARCHAR, md.getColumnType(1));
            assertEquals(Types.LONGVARBINARY, md.getColumnType(4));
            assertEquals("varbinary", md.getColumnTypeName(2));
            assertEquals("ntext", md.getColumnTypeName(3));
            assertTrue(rs.next());
            assertEquals(text.toString(), rs.getString(1));
            assertArrayEquals(bytes, rs.getBytes(2));
            java.sql.Clob clob = rs.getClob(3);
            assertEquals(text.length(), clob.length());
            // Clob positions start at 1, so position 101 with length 20 matches
            // text.substring(100, 120).
            assertEquals(text.substring(100, 120), clob.getSubString(101, 20));
            java.sql.Blob blob = rs.getBlob(4);
            // The Blob's length, 10000 bytes, fits in an int, so the whole value is read in one
            // call.
            assertArrayEquals(bytes, blob.getBytes(1, (int) blob.length()));
            // A new binary stream over the same column must still yield the full value, ending in
            // byte 105.
            assertEquals(bytes[9999], rs.getBinaryStream(4).readAllBytes()[9999]);
            assertTrue(rs.next());
            for (int i = 1; i <= 4; i++)
                assertNull(rs.getObject(i));
        }
    }

    @Test
    public void catalogMetaData() throws Exception
    {
        try (Connection c = DriverManager.getConnection(url(), "sa", "secret"); Statement s = c.createStatement()) {
            s.executeUpdate("CREATE TABLE m1 (id INT IDENTITY PRIMARY KEY, name NVARCHAR(30) NOT NULL, amount DECIMAL(9,2),"
                + " doc NVARCHAR(MAX), at DATETIME2(3))");
            java.sql.DatabaseMetaData md = c.getMetaData();
            // The upper-case pattern "M%" finds the table, which is reported under the name it was
            // created with, "m1".
            ResultSet rs = md.getTables(null, null, "M%", new String[] { "TABLE" });
            assertTrue(rs.next());
            assertEquals("m1", rs.getString("TABLE_NAME"));
            assertEquals("TABLE", rs.getString(4));
            // Column 10, REF_GENERATION, is null for an ordinary table.
            assertNull(rs.getString(10));
            assertFalse(rs.next());
            rs = md.getColumns(null, null, "m1", "%");
            // DATA_TYPE holds java.sql.Types codes: 4 INTEGER, -9 NVARCHAR, 3 DECIMAL, -1
            // LONGVARCHAR, 93 TIMESTAMP. The identity column is named "int identity" and is the
            // only one marked as auto-increment. nvarchar(max) reports a size of 1073741823
            // characters.
            String[][] expected = { { "id", "4", "int identity", "10", "YES" }, { "name", "-9", "nvarchar", "30", "NO" },
                { "amount", "3", "decimal", "9", "NO" }, { "doc", "-1", "nvarchar(max)", "1073741823", "NO" },
                { "at", "93", "datetime2", "23", "NO" } };
            for (String[] e : expected) {
                assertTrue(rs.next());
                assertEquals(e[0], rs.getString("COLUMN_NAME"));
                assertEquals(e[1], rs.getString("DATA_TYPE"));
                assertEquals(e[2], rs.getString("TYPE_NAME"));
                assertEquals(e[3], rs.getString("COLUMN_SIZE"));
                assertEquals(e[4], rs.getString("IS_AUTOINCREMENT"));
            }
            // The cursor rests on the last expected row, "at", where DECIMAL_DIGITS is the 3 of
            // DATETIME2(3).
            assertEquals(3, rs.getInt("DECIMAL_DIGITS"));
            assertFalse(rs.next());
            rs = md.getPrimaryKeys(null, null, "m1");
            assertTrue(rs.next());
            assertEquals("id", rs.getString("COLUMN_NAME"));
            assertEquals(1, rs.getInt("KEY_SEQ"));
            assertFalse(rs.next());
            s.executeUpdate("CREATE INDEX m1_amount ON m1 (amount DESC)");
            // unique=false asks for all indexes, and approximate=true allows the statistics row.
            // The expected order is the statistics row, then the primary key, then m1_amount.
            rs = md.getIndexInfo(null, null, "m1", false, true);
            assertTrue(rs.next());                      // the table's own row
            assertEquals(java.sql.DatabaseMetaData.tableIndexStatistic, rs.getShort("TYPE"));
            assertFalse(rs.getBoolean("NON_UNIQUE"));
            // The statistics row is for the table, not a column, so its ordinal is 0.
            assertEquals(0, rs.getInt("ORDINAL_POSITION"));
            assertTrue(rs.next());
            assertFalse(rs.getBoolean("NON_UNIQUE"));
            assertEquals("id", rs.getString("COLUMN_NAME"));
            assertTrue(rs.next());
            assertTrue(rs.getBoolean("NON_UNIQUE"));
            assertEquals("m1_amount", rs.getString("INDEX_NAME"));
            assertEquals("D", rs.getString("ASC_OR_DESC"));
            assertFalse(rs.next());
            // The primary key id is the only best row identifier.
            rs = md.getBestRowIdentifier(null, null, "m1", java.sql.DatabaseMetaData.bestRowTransaction, false);
            assertTrue(rs.next());
            assertEquals("id", rs.getString("COLUMN_NAME"));
            assertEquals(Types.INTEGER, rs.getInt("DATA_TYPE"));
            assertFalse(rs.next());
            // The table has no version columns, so the result is empty.
            assertFalse(md.getVersionColumns(null, null, "m1").next());
            // In H2 an alias defines a Java function, which the metadata calls list as a
            // procedure.
            s.executeUpdate("CREATE ALIAS half AS 'int half(int value) { return value / 2; }'");
            rs = md.getProcedures(null, null, "half");
            assertTrue(rs.next());
            assertEquals("half", rs.getString("PROCEDURE_NAME"));
            // SPECIFIC_NAME adds the procedure number, ";1", to the name.
            assertEquals("half;1", rs.getString("SPECIFIC_NAME"));
            rs = md.getProcedureColumns(null, null, "half", null);
            assertTrue(rs.next());
            // The return value comes first, named @RETURN_VALUE, followed by the int parameter.
            assertEquals("@RETURN_VALUE", rs.getString("COLUMN_NAME"));
            assertEquals(java.sql.DatabaseMetaData.procedureColumnReturn, rs.getInt("COLUMN_TYPE"));
            assertTrue(rs.next());
            assertEquals(java.sql.DatabaseMetaData.procedureColumnIn, rs.getInt("COLUMN_TYPE"));
            assertEquals(Types.INTEGER, rs.getInt("DATA_TYPE"));
            // Column 20 of the procedure-columns result is SPECIFIC_NAME, with the same ";1"
            // suffix.
            assertEquals("half;1", rs.getString(20));
            assertFalse(rs.next());
            rs = md.getSchemas();
            boolean found = false;
            // Any schema named public, in any letter case, satisfies the check.
            while (rs.next())
                found |= rs.getString("TABLE_SCHEM").equalsIgnoreCase("public");
            assertTrue(found);
        }
    }

    @Test
    public void procedureCallsWithInAndOutParameters() throws Exception
    {
        try (Connection c = DriverManager.getConnection(url(), "sa", "secret"); Statement s = c.createStatement()) {
            // the stand-in's database is H2: a procedure is a function of its own, in Java
            s.executeUpdate("CREATE ALIAS numbers AS 'java.sql.ResultSet numbers(java.sql.Connection c, int from, int to)"
                + " throws java.sql.SQLException { return c.createStatement().executeQuery("
                + "\"SELECT X FROM SYSTEM_RANGE(\" + from + \", \" + to + \")\"); }'");
            // JDBC call escape with two parameters; from 3 to 5 returns the three rows 3, 4 and 5.
            java.sql.CallableStatement call = c.prepareCall("{call numbers(?, ?)}");
            call.setInt(1, 3);
            call.setInt(2, 5);
            ResultSet rs = call.executeQuery();
            for (int i = 3; i <= 5; i++) {
                assertTrue(rs.next());
                assertEquals(i, rs.getInt(1));
            }
            assertFalse(rs.next());
            // The call escape also works through a plain Statement with literal arguments: from 1
            // to 2 gives two rows.
            rs = s.executeQuery("{call numbers(1, 2)}");
            assertTrue(rs.next());
            assertTrue(rs.next());
            assertFalse(rs.next());
            // the return value of {? = call p(?)}: an output parameter, declared in the procedure's
            // own type (StoredProcParamLoader), so an int though registered as VARCHAR
            s.executeUpdate("CREATE ALIAS twice AS 'int twice(int x) { return 2 * x; }'");
            call = c.prepareCall("{? = call twice(?)}");
            call.registerOutParameter(1, Types.VARCHAR);
            call.setInt(2, 21);
            call.execute();
            assertEquals(Integer.valueOf(42), call.getObject(1));
            // 21 doubled is 42, which getInt reads as well, and wasNull() stays false since a
            // value came back.
            assertEquals(42, call.getInt(1));
            assertFalse(call.wasNull());
        }
    }

    @Test
    public void scrollableUpdatableCursor() throws Exception
    {
        try (Connection c = DriverManager.getConnection(url(), "sa", "secret"); Statement s = c.createStatement()) {
            s.executeUpdate("CREATE TABLE c1 (id INT PRIMARY KEY, name NVARCHAR(10))");
            s.executeUpdate("INSERT INTO c1 VALUES (1, 'a'), (2, 'b'), (3, 'c'), (4, 'd')");
            // Scrollable and updatable, so the moves and row changes below are allowed.
            Statement u = c.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);
            ResultSet rs = u.executeQuery("SELECT id, name FROM c1 ORDER BY id");
            assertTrue(rs.absolute(2));     // from before the first row
            assertEquals(2, rs.getInt(1));
            assertTrue(rs.last());
            assertEquals(4, rs.getInt(1));
            assertEquals(4, rs.getRow());
            assertTrue(rs.first());
            assertEquals("a", rs.getString(2));
            assertTrue(rs.absolute(3));
            assertEquals(3, rs.getInt(1));
            // From row 3, relative(-1) lands on row 2, and previous() then lands on row 1.
            assertTrue(rs.relative(-1));
            assertEquals(2, rs.getInt(1));
            assertTrue(rs.previous());
            assertEquals(1, rs.getInt(1));
            // previous() from the first row moves before it and returns false. Two next() calls
            // then return to row 2.
            assertFalse(rs.previous());
            assertTrue(rs.next());
            assertTrue(rs.next());
            assertEquals(2, rs.getInt(1));
            rs.updateString(2, "B");
            // Writes the changed name of row 2, "B", to the table.
            rs.updateRow();
            assertTrue(rs.next());
            // The cursor moved on to row 3, so id 3 is deleted.
            rs.deleteRow();
            // Builds a new row by column index and by label, inserts it, then moves back to the
            // current row.
            rs.moveToInsertRow();
            rs.updateInt(1, 5);
            rs.updateString("name", "e");
            rs.insertRow();
            rs.moveToCurrentRow();
            rs.close();
            ResultSet all = s.executeQuery("SELECT id, name FROM c1 ORDER BY id");
            StringBuilder rows = new StringBuilder();
            while (all.next())
                rows.append(all.getInt(1)).append(all.getString(2)).append(' ');
            // Rows 1 and 4 are untouched, 2 is renamed, 3 is deleted and 5 is added.
            assertEquals("1a 2B 4d 5e ", rows.toString());
            // a forward-only, read-only result takes no updates
            all = s.executeQuery("SELECT id FROM c1");
            assertTrue(all.next());
            try {
                // The default statement gives a forward-only, read-only result, so this update is
                // expected to throw with SQLSTATE HY000.
                all.updateInt(1, 9);
                fail();
            } catch (SQLException e) {
                assertEquals("HY000", e.getSQLState());
            }
        }
    }

    @Test
    public void versionMaxBinaryTypeAfterLastAndPreparedType() throws Exception
    {
        try (Connection c = DriverManager.getConnection(url(), "sa", "secret"); Statement s = c.createStatement()) {
            java.sql.DatabaseMetaData md = c.getMetaData();
            assertEquals("10.00.0000", md.getDatabaseProductVersion());    // the stand-in's LOGINACK: 10.0.0
            // The major version comes from the same LOGINACK as the version text above.
            assertEquals(10, md.getDatabaseMajorVersion());
            s.executeUpdate("CREATE TABLE x1 (id INT, b VARBINARY(MAX))");
            // Six rows with b left NULL; only their ids matter to the cursor moves.
            s.executeUpdate("INSERT INTO x1 (id) VALUES (1), (2), (3), (4), (5), (6)");
            ResultSet rs = c.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)
                .executeQuery("SELECT id, b FROM x1 ORDER BY id");
            assertEquals(Types.LONGVARBINARY, rs.getMetaData().getColumnType(2));
            // VARBINARY(MAX) reports Integer.MAX_VALUE as its precision.
            assertEquals(Integer.MAX_VALUE, rs.getMetaData().getPrecision(2));
            // From before the first row, relative(100) passes all six rows: it returns false and
            // leaves the cursor after the last row, from which previous() reaches id 6.
            assertFalse(rs.relative(100));
            assertTrue(rs.isAfterLast());
            assertTrue(rs.previous());
            assertEquals(6, rs.getInt(1));
            java.sql.PreparedStatement p = c.prepareStatement("SELECT id FROM x1 WHERE id > ?",
                ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            p.setInt(1, 4);
            // The statement asked for a scroll-insensitive type, yet the test expects the result
            // to be forward-only.
            assertEquals(ResultSet.TYPE_FORWARD_ONLY, p.executeQuery().getType());
        }
    }

    @Test
    public void sqlVariantColumn() throws Exception
    {
        try (Connection c = DriverManager.getConnection(url(), "sa", "secret"); Statement s = c.createStatement()) {
            // the stand-in's database is H2: sql_variant is a domain over its JAVA_OBJECT, which keeps each value's type
            s.executeUpdate("CREATE DOMAIN sql_variant AS JAVA_OBJECT");
            s.executeUpdate("CREATE TABLE v1 (id INT, x sql_variant)");
            // One value per type kind, including a timestamp with seven fractional digits and a
            // final null, each stored in its own row keyed by its index.
            Object[] values = { 42L, "t\u00e9xt", new BigDecimal("-12.345"), java.sql.Date.valueOf("2024-02-29"),
                java.sql.Timestamp.valueOf("2024-02-29 13:45:10.1234567"), 2.5, new byte[] { 1, 2 }, null };
            java.sql.PreparedStatement p = c.prepareStatement("INSERT INTO v1 VALUES (?, ?)");
            for (int i = 0; i < values.length; i++) {
                p.setInt(1, i);
                // setObject without a target type, so each value travels with its own type into
                // the sql_variant column.
                p.setObject(2, values[i]);
                p.executeUpdate();
            }
            ResultSet rs = s.executeQuery("SELECT x FROM v1 ORDER BY id");
            assertEquals("sql_variant", rs.getMetaData().getColumnTypeName(1));
            assertTrue(rs.next());
            assertEquals(42L, rs.getLong(1));
            assertTrue(rs.next());
            assertEquals("t\u00e9xt", rs.getString(1));
            assertTrue(rs.next());
            assertEquals(new BigDecimal("-12.345"), rs.getBigDecimal(1));
            assertTrue(rs.next());
            assertEquals(java.sql.Date.valueOf("2024-02-29"), rs.getDate(1));
            assertTrue(rs.next());
            // All seven fractional digits, 1234567, must survive the round trip.
            assertEquals(java.sql.Timestamp.valueOf("2024-02-29 13:45:10.1234567"), rs.getTimestamp(1));
            assertTrue(rs.next());
            assertEquals(2.5, rs.getDouble(1), 0);
            assertTrue(rs.next());
            assertArrayEquals(new byte[] { 1, 2 }, rs.getBytes(1));
            assertTrue(rs.next());
            // The last row, from the null value, reads back as SQL NULL.
            assertNull(rs.getObject(1));
            assertFalse(rs.next());
        }
    }

    @Test
    public void wrongPassword() throws Exception
    {
        try {
            // The password differs from the server's "secret", so the login must fail.
            DriverManager.getConnection(url(), "sa", "wrong");
            fail();
        } catch (SQLException e) {
            // 18456 is SQL Server's login-failed error number, and 28000 is the SQLSTATE for
            // invalid authorization.
            assertEquals(18456, e.getErrorCode());
            assertEquals("28000", e.getSQLState());
        }
    }

    @Test
    public void badSql() throws Exception
    {
        try (Connection c = DriverManager.getConnection(url(), "sa", "secret"); Statement s = c.createStatement()) {
            try {
                // The misspelled keyword must fail with error 102, SQL Server's incorrect-syntax
                // number.
                s.executeQuery("SELEC 1");
                fail();
            } catch (SQLException e) {
                assertEquals(102, e.getErrorCode());
            }
            // The same statement still works after the error, and the {fn UCASE} escape is
            // translated into the server's function.
            ResultSet rs = s.executeQuery("SELECT {fn UCASE('ok')}");
            assertTrue(rs.next());
            assertEquals("OK", rs.getString(1));
        }
    }
}
