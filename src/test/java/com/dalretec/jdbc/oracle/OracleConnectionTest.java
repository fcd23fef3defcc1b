/*
 * Drives the driver end to end through DriverManager, and through OracleDataSource for XA, against
 * a Net8Server opened once for the class. The tests cover queries over several fetches, number
 * formatting, tnsnames address fallback, login and SQL errors, transactions, prepared and callable
 * statements, reading and writing LOBs, object and collection types, catalog calls, bulk load,
 * native encryption and XA branches. start opens the shared server and builds url from its port,
 * and stop closes it after all tests. Each test opens its own connections and creates tables under
 * names no other test uses, since the server lives across tests.
 */
package com.dalretec.jdbc.oracle;

import com.dalretec.stubs.net8.Net8Server;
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
import java.sql.Timestamp;
import java.sql.Types;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The driver through DriverManager against the stand-in Net8 server (stubs/), on a free port. */
public class OracleConnectionTest {
    private static Net8Server server;
    private static String url;

    @BeforeClass
    public static void start() throws Exception {
        // Port 0 lets the server take a free port, which getPort then reports for the URL.
        server = new Net8Server(0, "scott", "tiger", "oracletest");
        url = "jdbc:dalretec:oracle://127.0.0.1:" + server.getPort() + ";SID=test";
    }

    @AfterClass
    public static void stop() throws Exception {
        server.close();
    }

    @Test
    public void queryReadsTypesNullsAndRowsOverSeveralFetches() throws Exception {
        try (Connection c = DriverManager.getConnection(url, "scott", "tiger");
             Statement s = c.createStatement()) {
            s.executeUpdate("CREATE TABLE items (id NUMBER(10), name VARCHAR2(20), code CHAR(3), price NUMBER(8,2),"
                    + " born DATE, seen TIMESTAMP, tag RAW(4), f BINARY_FLOAT, d BINARY_DOUBLE)");
            // One row fills every column, with a non-ASCII character in the name, so each type and
            // the character conversion are read back below.
            assertEquals(1, s.executeUpdate("INSERT INTO items VALUES (1, 'Zo\u00eb', 'abc', -12.5, DATE '2024-02-29',"
                    + " TIMESTAMP '2024-02-29 23:59:58.125', X'00FF', 1.5, -2.25)"));
            // Row 2 has only its id, so every other column must read as null.
            assertEquals(1, s.executeUpdate("INSERT INTO items (id) VALUES (2)"));
            java.sql.PreparedStatement p = c.prepareStatement("INSERT INTO items (id, name) VALUES (?, ?)");
            // Rows 3 to 8 get the name "n" plus their id, which the loop at the end checks row by
            // row.
            for (int i = 3; i <= 8; i++) {
                p.setInt(1, i);
                p.setString(2, "n" + i);
                p.executeUpdate();
            }
            // With 8 rows and a fetch size of 3, reading them all needs at least three fetches, so
            // the reads cross fetch boundaries.
            s.setFetchSize(3);
            ResultSet rs = s.executeQuery("SELECT * FROM items ORDER BY id");
            ResultSetMetaData md = rs.getMetaData();
            assertEquals(9, md.getColumnCount());
            assertEquals("PRICE", md.getColumnName(4));
            // NUMBER(8,2) must report as DECIMAL with precision 8 and scale 2, and RAW as
            // VARBINARY.
            assertEquals(Types.DECIMAL, md.getColumnType(4));
            assertEquals(8, md.getPrecision(4));
            assertEquals(2, md.getScale(4));
            assertEquals(Types.VARCHAR, md.getColumnType(2));
            assertEquals(Types.VARBINARY, md.getColumnType(7));

            assertTrue(rs.next());
            assertEquals(1, rs.getInt(1));
            assertEquals("Zo\u00eb", rs.getString(2));
            assertEquals("abc", rs.getString(3));
            // BigDecimal.equals compares scale, so setScale(2) makes the check hold however many
            // fraction digits come back, for example -12.5 at scale 1 becomes -12.50.
            assertEquals(new BigDecimal("-12.50"), rs.getBigDecimal(4).setScale(2));
            assertEquals(java.sql.Date.valueOf("2024-02-29"), rs.getDate(5));
            // The .125 fraction checks that milliseconds survive the TIMESTAMP round trip.
            assertEquals(Timestamp.valueOf("2024-02-29 23:59:58.125"), rs.getTimestamp(6));
            assertArrayEquals(new byte[]{0, (byte) 0xFF}, rs.getBytes(7));
            assertEquals(1.5f, rs.getFloat(8), 0f);
            assertEquals(-2.25, rs.getDouble(9), 0.0);

            assertTrue(rs.next());
            assertEquals(2, rs.getInt(1));
            assertNull(rs.getString(2));
            assertTrue(rs.wasNull());
            assertNull(rs.getBigDecimal(4));
            assertNull(rs.getTimestamp(6));
            // The count starts at the two rows already read; the loop must add the six rows 3 to 8
            // to reach 8.
            int rows = 2;
            while (rs.next()) {
                assertEquals("n" + rs.getInt(1), rs.getString(2));
                rows++;
            }
            assertEquals(8, rows);
            rs.close();
        }
    }

    /** NUMBERs come back with their own digits, round ones without an exponent. */
    @Test
    public void numbersKeepTheirOwnDigits() throws Exception {
        try (Connection c = DriverManager.getConnection(url, "scott", "tiger");
             ResultSet rs = c.createStatement().executeQuery("SELECT 1000, -250000, 12.345, 12.5 FROM dual")) {
            assertTrue(rs.next());
            // A BigDecimal of 1000 held at a negative scale prints as 1E+3, so this string check
            // demands that round values come back at scale zero.
            assertEquals("1000", rs.getObject(1).toString());
            assertEquals("-250000", rs.getBigDecimal(2).toString());
            assertEquals("12.345", rs.getBigDecimal(3).toString());
            assertEquals("12.5", rs.getBigDecimal(4).toString());
        }
    }

    /** A tnsnames entry whose first address drops the connection gives the second's, open. */
    @Test
    public void tnsnamesAddressThatDropsTheConnectionIsPassedOver() throws Exception {
        // The socket is bound to the loopback address on a free port, and its port is written as
        // the first address in the tnsnames entry.
        try (java.net.ServerSocket dropping = new java.net.ServerSocket(0, 5, java.net.InetAddress.getByName("127.0.0.1"))) {
            // The thread accepts one connection, reads once and closes it, so the driver's first
            // address drops the connection after the driver has sent on it.
            Thread t = new Thread(() -> {
                try (java.net.Socket s = dropping.accept()) {
                    s.getInputStream().read(new byte[8192]);
                } catch (java.io.IOException e) {
                    // the test goes on with the second address
                }
            });
            // A daemon thread still blocked in accept cannot keep the JVM running.
            t.setDaemon(true);
            t.start();
            java.io.File tns = java.io.File.createTempFile("tnsnames", ".ora");
            tns.deleteOnExit();
            // Entry T lists the dropping port first and the real server second, with the SID in
            // CONNECT_DATA.
            java.nio.file.Files.writeString(tns.toPath(), "T=(DESCRIPTION=(ADDRESS=(PROTOCOL=TCP)(HOST=127.0.0.1)(PORT="
                    + dropping.getLocalPort() + "))(ADDRESS=(PROTOCOL=TCP)(HOST=127.0.0.1)(PORT=" + server.getPort()
                    + "))(CONNECT_DATA=(SID=test)))\n");
            // The URL has no host of its own; TNSNamesFile and TNSServerName pick entry T, and the
            // query proves the second address was opened.
            try (Connection c = DriverManager.getConnection("jdbc:dalretec:oracle://;TNSNamesFile=" + tns.getPath()
                    + ";TNSServerName=T", "scott", "tiger"); ResultSet rs = c.createStatement().executeQuery("SELECT 7 FROM dual")) {
                assertTrue(rs.next());
                assertEquals(7, rs.getInt(1));
            }
        }
    }

    @Test
    public void wrongPasswordIsRefusedWithOra01017() throws Exception {
        try {
            // A wrong password must fail with ORA-01017 and SQLState 28000 before any connection
            // is returned.
            DriverManager.getConnection(url, "scott", "lion");
            fail();
        } catch (SQLException e) {
            assertEquals(1017, e.getErrorCode());
            assertEquals("28000", e.getSQLState());
            assertTrue(e.getMessage().contains("ORA-01017"));
        }
    }

    @Test
    public void badSqlGivesItsOraErrorAndTheConnectionGoesOn() throws Exception {
        try (Connection c = DriverManager.getConnection(url, "scott", "tiger");
             Statement s = c.createStatement()) {
            try {
                s.executeQuery("SELECT * FROM no_such_table");
                fail();
            } catch (SQLException e) {
                assertEquals(942, e.getErrorCode());
                assertEquals("42S02", e.getSQLState());
                assertTrue(e.getMessage().contains("ORA-00942"));
            }
            // The same Statement runs again after the failed query, which shows the session is
            // still usable.
            ResultSet rs = s.executeQuery("SELECT 7 FROM dual");
            assertTrue(rs.next());
            assertEquals(7, rs.getInt(1));
            assertFalse(rs.next());
        }
    }

    @Test
    public void rollbackAndCommitEndTheTransaction() throws Exception {
        // A second connection reads the table, so it sees only rows that were committed.
        try (Connection c = DriverManager.getConnection(url, "scott", "tiger");
             Connection other = DriverManager.getConnection(url, "scott", "tiger");
             Statement s = c.createStatement()) {
            s.executeUpdate("CREATE TABLE tx (id NUMBER(5))");
            // With autocommit off, rollback throws away row 1 and commit keeps row 2, so the other
            // connection finds exactly one row, id 2.
            c.setAutoCommit(false);
            s.executeUpdate("INSERT INTO tx VALUES (1)");
            c.rollback();
            s.executeUpdate("INSERT INTO tx VALUES (2)");
            c.commit();
            ResultSet rs = other.createStatement().executeQuery("SELECT id FROM tx");
            assertTrue(rs.next());
            assertEquals(2, rs.getInt(1));
            assertFalse(rs.next());
        }
    }

    @Test
    public void preparedStatementBindsValuesAndBatches() throws Exception {
        try (Connection c = DriverManager.getConnection(url, "scott", "tiger")) {
            c.createStatement().executeUpdate("CREATE TABLE binds (id NUMBER(10), name VARCHAR2(20),"
                    + " price NUMBER(8,2), born DATE, seen TIMESTAMP, tag RAW(4))");
            java.sql.PreparedStatement p = c.prepareStatement("INSERT INTO binds VALUES (?, ?, ?, ?, ?, ?)");
            p.setInt(1, 1);
            p.setString(2, "Zo\u00eb");
            p.setBigDecimal(3, new BigDecimal("-12.25"));
            p.setDate(4, java.sql.Date.valueOf("2024-02-29"));
            p.setTimestamp(5, Timestamp.valueOf("2024-02-29 01:02:03.5"));
            p.setBytes(6, new byte[]{1, (byte) 0xFE});
            assertEquals(1, p.executeUpdate());
            // Rows 2 and 3 bind null for every column but the id, using Types.VARCHAR even for the
            // number, date, timestamp and raw columns.
            for (int i = 2; i <= 3; i++) {
                p.setInt(1, i);
                for (int k = 2; k <= 6; k++) {
                    p.setNull(k, Types.VARCHAR);
                }
                p.addBatch();
            }
            // executeBatch must report one updated row for each of the two batched rows.
            assertArrayEquals(new int[]{1, 1}, p.executeBatch());
            java.sql.PreparedStatement q = c.prepareStatement("SELECT * FROM binds WHERE id < ? ORDER BY id");
            // id < 3 picks rows 1 and 2; row 3 is left out, so the second row read must be the
            // all-null row 2.
            q.setLong(1, 3);
            ResultSet rs = q.executeQuery();
            assertTrue(rs.next());
            assertEquals("Zo\u00eb", rs.getString(2));
            assertEquals(new BigDecimal("-12.25"), rs.getBigDecimal(3));
            assertEquals(java.sql.Date.valueOf("2024-02-29"), rs.getDate(4));
            assertEquals(Timestamp.valueOf("2024-02-29 01:02:03.5"), rs.getTimestamp(5));
            assertArrayEquals(new byte[]{1, (byte) 0xFE}, rs.getBytes(6));
            assertTrue(rs.next());
            assertNull(rs.getString(2));
            assertFalse(rs.next());
        }
    }

    /** {call p(?, ?)} goes as BEGIN p (:1, :2) ; END; (the stand-in calls an H2 alias for it). */
    @Test
    public void callableStatementCallsProceduresAndFunctions() throws Exception {
        try (Connection c = DriverManager.getConnection(url, "scott", "tiger");
             Statement s = c.createStatement()) {
            s.executeUpdate("CREATE TABLE calls (id NUMBER(10), name VARCHAR2(20))");
            // The alias method takes a Connection first, so the call binds only id and name.
            s.executeUpdate("CREATE ALIAS add_call AS $$ void add(java.sql.Connection c, int id, String name)"
                    + " throws java.sql.SQLException { java.sql.PreparedStatement p = c.prepareStatement("
                    + "\"INSERT INTO calls VALUES (?, ?)\"); p.setInt(1, id); p.setString(2, name); p.executeUpdate(); } $$");
            // The escape must reach the alias with both binds in order, and the row it inserts is
            // read back below.
            java.sql.CallableStatement call = c.prepareCall("{call add_call(?, ?)}");
            call.setInt(1, 5);
            call.setString(2, "five");
            call.execute();
            ResultSet rs = s.executeQuery("SELECT id, name FROM calls");
            assertTrue(rs.next());
            assertEquals(5, rs.getInt(1));
            assertEquals("five", rs.getString(2));

            // {? = call f(?)}: BEGIN :1 := f (:2) ; END; with an OUT bind
            s.executeUpdate("CREATE ALIAS twice AS $$ java.math.BigDecimal twice(java.math.BigDecimal x)"
                    + " { return x == null ? null : x.multiply(java.math.BigDecimal.valueOf(2)); } $$");
            java.sql.CallableStatement f = c.prepareCall("{? = call twice(?)}");
            // Index 1 is the return value, registered as an OUT NUMERIC, and index 2 is the input.
            f.registerOutParameter(1, Types.NUMERIC);
            f.setBigDecimal(2, new BigDecimal("1.25"));
            f.execute();
            // multiply gives 2.50 at scale 2, but the expected 2.5 has scale 1 and
            // BigDecimal.equals compares scale, so the value must come back without the trailing
            // zero.
            assertEquals(new BigDecimal("2.5"), f.getBigDecimal(1));
            // A null input makes the function return null, which must read as a null BigDecimal
            // with wasNull set.
            f.setNull(2, Types.NUMERIC);
            f.execute();
            assertNull(f.getBigDecimal(1));
            assertTrue(f.wasNull());
        }
    }

    /** BLOB and CLOB values come through their locators (LOB operations, function 96). */
    @Test
    public void lobColumnsAreReadThroughTheirLocators() throws Exception {
        try (Connection c = DriverManager.getConnection(url, "scott", "tiger")) {
            c.createStatement().executeUpdate("CREATE TABLE lobs (id NUMBER(5), b BLOB, c CLOB)");
            byte[] bytes = new byte[20000];
            for (int i = 0; i < bytes.length; i++) {
                // The bytes run through (i * 7) mod 256, so each byte value repeats every 256
                // positions.
                bytes[i] = (byte) (i * 7);
            }
            StringBuilder text = new StringBuilder();
            for (int i = 0; i < 2000; i++) {
                // Each piece is "Grüße", a space, the number and a space, so the text holds
                // non-ASCII characters at known places.
                text.append("Gr\u00fc\u00dfe ").append(i).append(' ');
            }
            java.sql.PreparedStatement p = c.prepareStatement("INSERT INTO lobs VALUES (?, ?, ?)");
            p.setInt(1, 1);
            p.setBytes(2, bytes);
            p.setString(3, text.toString());
            p.executeUpdate();
            p.setInt(1, 2);
            // Row 2 has null LOBs, which must read back as null rather than as empty locators.
            p.setNull(2, Types.BLOB);
            p.setNull(3, Types.CLOB);
            p.executeUpdate();
            ResultSet rs = c.createStatement().executeQuery("SELECT b, c FROM lobs ORDER BY id");
            assertEquals(Types.BLOB, rs.getMetaData().getColumnType(1));
            assertTrue(rs.next());
            // getBytes and getString on LOB columns return the whole value, all 20000 bytes and
            // the full text.
            assertArrayEquals(bytes, rs.getBytes(1));
            assertEquals(text.toString(), rs.getString(2));
            assertEquals(20000, rs.getBlob(1).length());
            // Positions are 1-based: characters 1 to 7 are "Grüße 0".
            assertEquals("Gr\u00fc\u00dfe 0", rs.getClob(2).getSubString(1, 7));
            // position runs dbms_lob.instr with the locator bound as a LOB
            assertEquals(264, rs.getBlob(1).position(new byte[]{bytes[7], bytes[8]}, 9));
            // "Grüße 0 " takes positions 1 to 8, so in "Grüße 1" the ß sits at 12; the earlier "ße
            // 0" does not match.
            assertEquals(12, rs.getClob(2).position("\u00dfe 1", 1));
            // A pattern that never occurs gives -1.
            assertEquals(-1, rs.getClob(2).position("absent", 1));
            assertTrue(rs.next());
            assertNull(rs.getBytes(1));
            assertNull(rs.getString(2));
            assertFalse(rs.next());
        }
    }

    /** Object and collection types: created, bound as images and read back by their descriptions. */
    @Test
    public void objectAndCollectionValuesAreBoundAndReadBack() throws Exception {
        try (Connection c = DriverManager.getConnection(url, "scott", "tiger"); Statement s = c.createStatement()) {
            s.executeUpdate("CREATE TYPE addr_t AS OBJECT (street VARCHAR2(20), zip NUMBER(5))");
            s.executeUpdate("CREATE TYPE nums_t AS VARRAY(10) OF NUMBER(10)");
            s.executeUpdate("CREATE TABLE homes (id NUMBER(5), addr addr_t, nums nums_t)");
            java.sql.PreparedStatement p = c.prepareStatement("INSERT INTO homes VALUES (?, ?, ?)");
            p.setInt(1, 1);
            // createStruct looks up ADDR_T on the server, and the int 12345 is bound into the
            // NUMBER attribute.
            p.setObject(2, c.createStruct("ADDR_T", new Object[]{"Main St", 12345}));
            // The null element is kept between 1 and -5 and must come back in the same place.
            p.setArray(3, c.createArrayOf("NUMS_T", new Object[]{1, null, -5}));
            assertEquals(1, p.executeUpdate());
            ResultSet rs = s.executeQuery("SELECT addr, nums FROM homes");
            assertEquals(Types.STRUCT, rs.getMetaData().getColumnType(1));
            assertEquals(Types.ARRAY, rs.getMetaData().getColumnType(2));
            assertTrue(rs.next());
            java.sql.Struct addr = (java.sql.Struct) rs.getObject(1);
            // The type name comes back schema-qualified as the dictionary holds it, not as it was
            // written in createStruct.
            assertEquals("PUBLIC.ADDR_T", addr.getSQLTypeName());
            assertArrayEquals(new Object[]{"Main St", new BigDecimal("12345")}, addr.getAttributes());
            // The ints bound into the NUMBER elements come back as BigDecimal, and the null
            // element stays null.
            assertArrayEquals(new Object[]{new BigDecimal("1"), null, new BigDecimal("-5")}, (Object[]) rs.getArray(2).getArray());
        }
    }

    /** A type the dictionary doesn't hold is refused with ORA-04043. */
    @Test
    public void unknownTypeIsRefusedWithOra04043() throws Exception {
        try (Connection c = DriverManager.getConnection(url, "scott", "tiger")) {
            // createStruct itself asks the server for the type, so the error arrives before any
            // statement runs.
            c.createStruct("NO_SUCH_T", new Object[]{1});
            fail("created a value of a type that doesn't exist");
        } catch (SQLException e) {
            assertEquals(4043, e.getErrorCode());
        }
    }

    /** getTables and getColumns run dictionary queries; TIMESTAMP columns come back by precision. */
    @Test
    public void catalogCallsReadTheDictionary() throws Exception {
        try (Connection c = DriverManager.getConnection(url, "scott", "tiger")) {
            // The NOT NULL id must report columnNoNulls, and TIMESTAMP(3) gives the size and
            // digits checked below.
            c.createStatement().executeUpdate("CREATE TABLE emp (id NUMBER(10) NOT NULL, hired TIMESTAMP(3))");
            java.sql.DatabaseMetaData md = c.getMetaData();
            ResultSet tables = md.getTables(null, null, "EMP", null);
            assertTrue(tables.next());
            assertEquals("EMP", tables.getString("TABLE_NAME"));
            assertFalse(tables.next());
            ResultSet columns = md.getColumns(null, null, "EMP", "%");
            assertTrue(columns.next());
            assertEquals("ID", columns.getString("COLUMN_NAME"));
            assertEquals(Types.DECIMAL, columns.getInt("DATA_TYPE"));
            assertEquals(10, columns.getInt("COLUMN_SIZE"));
            assertEquals(java.sql.DatabaseMetaData.columnNoNulls, columns.getInt("NULLABLE"));
            assertTrue(columns.next());
            // Indexes 5, 6, 7 and 9 are DATA_TYPE, TYPE_NAME, COLUMN_SIZE and DECIMAL_DIGITS in
            // the getColumns layout; 23 is the 19 characters of a date and time plus a dot and 3
            // fraction digits.
            assertEquals(Types.TIMESTAMP, columns.getInt(5));
            assertEquals("TIMESTAMP", columns.getString(6));
            assertEquals(23, columns.getInt(7));
            assertEquals(3, columns.getInt(9));
            assertFalse(columns.next());
            columns.close();
        }
    }

    /** DDBulkLoadFactory on an Oracle connection loads by direct path (functions 128 to 130). */
    @Test
    public void bulkLoadGoesByDirectPathAndReportsBadRows() throws Exception {
        java.io.File dir = java.nio.file.Files.createTempDirectory("oraload").toFile();
        java.io.File csv = new java.io.File(dir, "rows.csv");
        java.io.File bad = new java.io.File(dir, "bad.csv");
        java.nio.file.Files.writeString(csv.toPath(),
                "1,one,12.5,2024-01-02 00:00:00\n2,,,\n3,\"th,ree\",not a number,\n4,four,-7,2024-03-04 05:06:07\n");
        try (Connection c = DriverManager.getConnection(url, "scott", "tiger")) {
            c.createStatement().executeUpdate("CREATE TABLE loaded (id NUMBER(10), name VARCHAR2(20), price NUMBER(8,2), born DATE)");
            com.dalretec.jdbc.extensions.DDBulkLoad load = com.dalretec.jdbc.extensions.DDBulkLoadFactory.getInstance(c);
            assertTrue(load instanceof BulkLoadStatement);
            load.setTableName("LOADED");
            load.setBadRowsFileName(bad.getPath());
            // load returns 3 because row 3 is rejected into the bad-rows file.
            assertEquals(3, load.load(csv.getPath()));
            ResultSet rs = c.createStatement().executeQuery("SELECT id, name, price, born FROM loaded ORDER BY id");
            assertTrue(rs.next());
            assertEquals("one", rs.getString(2));
            // stripTrailingZeros makes the check hold even if NUMBER(8,2) returns 12.50, since
            // BigDecimal.equals compares scale.
            assertEquals(new BigDecimal("12.5"), rs.getBigDecimal(3).stripTrailingZeros());
            assertEquals(Timestamp.valueOf("2024-01-02 00:00:00"), rs.getTimestamp(4));
            assertTrue(rs.next());
            assertNull(rs.getString(2));
            // Row 3 was rejected, so the third row read must be id 4.
            assertTrue(rs.next());
            assertEquals(4, rs.getInt(1));
            assertFalse(rs.next());
            // The bad-rows file must hold the text of the rejected line.
            assertTrue(java.nio.file.Files.readString(bad.toPath()).contains("not a number"));
        }
    }

    /** A bulk load into a table that isn't there says so. */
    @Test
    public void bulkLoadIntoAMissingTableSaysSo() throws Exception {
        java.io.File csv = java.io.File.createTempFile("oraload", ".csv");
        csv.deleteOnExit();
        java.nio.file.Files.writeString(csv.toPath(), "1,one\n");
        try (Connection c = DriverManager.getConnection(url, "scott", "tiger")) {
            com.dalretec.jdbc.extensions.DDBulkLoad load = com.dalretec.jdbc.extensions.DDBulkLoadFactory.getInstance(c);
            load.setTableName("NO_SUCH_TABLE");
            load.load(csv.getPath());
            fail();
        } catch (SQLException e) {
            // Both the error code and the exact message are checked, so changing the message text
            // breaks this test.
            assertEquals(6167, e.getErrorCode());
            assertEquals("The table to load was not found.", e.getMessage());
        }
    }

    /**
     * A stand-in that requires native encryption and checksums refuses a connection that doesn't
     * offer them (ORA-12660) and talks RC4 with MD5 checksums to one that asks for them.
     */
    @Test
    public void nativeEncryptionAndChecksumsAreNegotiatedAndUsed() throws Exception {
        // The fifth argument builds a server that requires native encryption and checksums; it is
        // closed at the end of the try.
        try (Net8Server strict = new Net8Server(0, "scott", "tiger", "oracletest", true)) {
            String strictUrl = "jdbc:dalretec:oracle://127.0.0.1:" + strict.getPort() + ";SID=test";
            try {
                // Without encryption settings in the URL the connection must be refused with
                // ORA-12660.
                DriverManager.getConnection(strictUrl, "scott", "tiger");
                fail();
            } catch (SQLException e) {
                assertEquals(12660, e.getErrorCode());
            }
            // EncryptionLevel and DataIntegrityLevel set to required make the driver offer both.
            try (Connection c = DriverManager.getConnection(strictUrl + ";EncryptionLevel=required;DataIntegrityLevel=required",
                    "scott", "tiger"); Statement s = c.createStatement()) {
                StringBuilder text = new StringBuilder();
                // A 3000-character note written and read six times moves a large amount of data
                // through the encrypted, checksummed link.
                for (int i = 0; i < 3000; i++) {
                    text.append((char) ('a' + i % 26));
                }
                s.executeUpdate("CREATE TABLE sealed (id NUMBER(5), note VARCHAR2(4000))");
                java.sql.PreparedStatement p = c.prepareStatement("INSERT INTO sealed VALUES (?, ?)");
                for (int i = 0; i < 6; i++) {
                    p.setInt(1, i);
                    p.setString(2, text.toString());
                    p.executeUpdate();
                }
                ResultSet rs = s.executeQuery("SELECT id, note FROM sealed ORDER BY id");
                for (int i = 0; i < 6; i++) {
                    assertTrue(rs.next());
                    assertEquals(text.toString(), rs.getString(2));
                }
                assertFalse(rs.next());
            }
        }
    }

    /**
     * Every xid shares format 7 and global id {1, 2, 3} and differs only in the one branch byte,
     * so xid(1), xid(2) and xid(9) are separate branches of the same global transaction.
     */
    private static javax.transaction.xa.Xid xid(final int branch) {
        return new javax.transaction.xa.Xid() {
            public int getFormatId() { return 7; }
            public byte[] getGlobalTransactionId() { return new byte[]{1, 2, 3}; }
            public byte[] getBranchQualifier() { return new byte[]{(byte) branch}; }
        };
    }

    /**
     * XA through OracleDataSource: a branch started, ended and prepared on one connection is
     * found by recover on another and committed there; a rolled back branch leaves nothing; a
     * commit of a branch that was never prepared is XAER_NOTA.
     */
    @Test
    public void xaBranchesArePreparedRecoveredAndCommitted() throws Exception {
        com.dalretec.jdbcx.oracle.OracleDataSource ds = new com.dalretec.jdbcx.oracle.OracleDataSource();
        ds.setServerName("127.0.0.1");
        ds.setPortNumber(server.getPort());
        ds.setSID("test");
        ds.setUser("scott");
        ds.setPassword("tiger");
        // Both XA connections come from the same data source, so a branch prepared on first can be
        // seen through second.
        javax.sql.XAConnection first = ds.getXAConnection();
        javax.sql.XAConnection second = ds.getXAConnection();
        try {
            Connection c = first.getConnection();
            javax.transaction.xa.XAResource xa = first.getXAResource();
            c.createStatement().executeUpdate("CREATE TABLE branches (id NUMBER(5))");
            xa.start(xid(1), javax.transaction.xa.XAResource.TMNOFLAGS);
            c.createStatement().executeUpdate("INSERT INTO branches VALUES (1)");
            xa.end(xid(1), javax.transaction.xa.XAResource.TMSUCCESS);
            // prepare must return XA_OK because the branch wrote a row.
            assertEquals(javax.transaction.xa.XAResource.XA_OK, xa.prepare(xid(1)));
            // recover with TMSTARTRSCAN on the other connection must find exactly the one prepared
            // branch.
            javax.transaction.xa.Xid[] found = second.getXAResource().recover(javax.transaction.xa.XAResource.TMSTARTRSCAN);
            assertEquals(1, found.length);
            assertArrayEquals(new byte[]{1, 2, 3}, found[0].getGlobalTransactionId());
            // onePhase is false because the branch is already prepared.
            second.getXAResource().commit(found[0], false);

            xa.start(xid(2), javax.transaction.xa.XAResource.TMNOFLAGS);
            c.createStatement().executeUpdate("INSERT INTO branches VALUES (2)");
            xa.end(xid(2), javax.transaction.xa.XAResource.TMSUCCESS);
            // Branch 2 is rolled back after end, so only row 1 must be visible from second.
            xa.rollback(xid(2));
            ResultSet rs = second.getConnection().createStatement().executeQuery("SELECT id FROM branches");
            assertTrue(rs.next());
            assertEquals(1, rs.getInt(1));
            assertFalse(rs.next());
            try {
                // xid(9) was never started, so commit must fail with XAER_NOTA.
                xa.commit(xid(9), false);
                fail();
            } catch (javax.transaction.xa.XAException e) {
                assertEquals(javax.transaction.xa.XAException.XAER_NOTA, e.errorCode);
            }
        } finally {
            // Both XA connections are closed even when an assertion fails.
            first.close();
            second.close();
        }
    }

    /** Blob.setBytes, Clob.setString and truncate change the LOB on the server (function 96). */
    @Test
    public void lobsAreWrittenThroughTheirLocators() throws Exception {
        try (Connection c = DriverManager.getConnection(url, "scott", "tiger"); Statement s = c.createStatement()) {
            s.executeUpdate("CREATE TABLE notes (id NUMBER(5), b BLOB, c CLOB)");
            s.executeUpdate("INSERT INTO notes VALUES (1, HEXTORAW('0102030405'), 'hello world')");
            // Autocommit is off so the rows locked by FOR UPDATE stay writable through their
            // locators until commit.
            c.setAutoCommit(false);
            ResultSet rs = s.executeQuery("SELECT b, c FROM notes WHERE id = 1 FOR UPDATE");
            assertTrue(rs.next());
            java.sql.Blob b = rs.getBlob(1);
            java.sql.Clob text = rs.getClob(2);
            // Writing 9, 9 at position 2 turns 01 02 03 04 05 into 01 09 09 04 05 and reports 2
            // bytes, and truncate(4) drops the last byte, leaving 01 09 09 04.
            assertEquals(2, b.setBytes(2, new byte[]{9, 9}));
            b.truncate(4);
            // "there" at position 7 overwrites "world" in "hello world", and 5 characters are
            // reported.
            assertEquals(5, text.setString(7, "there"));
            // The first byte is still 1, since the write started at position 2.
            assertEquals(1, b.getBinaryStream().read());
            b.free();
            // The commit makes the LOB changes visible to the new query below.
            c.commit();
            rs = s.executeQuery("SELECT b, c FROM notes");
            assertTrue(rs.next());
            assertArrayEquals(new byte[]{1, 9, 9, 4}, rs.getBytes(1));
            assertEquals("hello there", rs.getString(2));
        }
    }
}
