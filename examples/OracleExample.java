/*
 * Drops the table if it is there and creates it with Oracle's NUMBER, BINARY_DOUBLE, BINARY_FLOAT,
 * character, DATE, TIMESTAMP and RAW types. Three rows then go in through one prepared INSERT,
 * each value bound with setObject so its Java class decides how it is sent. Row 2 binds an
 * Integer, -7, into the NUMBER(10,2) column, and row 3 gives only the id. The rows are read back
 * in id order and printed with each column's metadata.
 */
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Connects to Oracle by URL through DriverManager, makes a table, fills it and prints its rows
 * with each column's type, precision and scale. Run (after mvn package or compile):
 *   java -cp target/classes examples/OracleExample.java [url] [user] [password]
 */
public class OracleExample {
    public static void main(String[] args) throws Exception {
        // The URL names the database by SID; each of the three arguments overrides only its own
        // default.
        String url = args.length > 0 ? args[0] : "jdbc:dalretec:oracle://127.0.0.1:1521;SID=test";
        String user = args.length > 1 ? args[1] : "scott";
        String password = args.length > 2 ? args[2] : "tiger";
        try (Connection c = DriverManager.getConnection(url, user, password);
             Statement s = c.createStatement()) {
            try {
                s.executeUpdate("DROP TABLE example");
            } catch (SQLException e) {
                // Any other error, not just a missing table, stops the example.
                if (e.getErrorCode() != 942) // ORA-00942: not there yet
                    throw e;
            }
            s.executeUpdate("CREATE TABLE example (id NUMBER(10), price NUMBER(10,2), ratio BINARY_DOUBLE,"
                + " small BINARY_FLOAT, name VARCHAR2(40), code CHAR(3), born DATE, stamp TIMESTAMP(6), data RAW(16))");
            // The statement is prepared once and run once per row; its nine markers match the nine
            // columns in table order.
            PreparedStatement p = c.prepareStatement("INSERT INTO example VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)");
            // Each inner array holds one row's nine values in column order; null elements are
            // passed to setObject as they are.
            Object[][] rows = {
                {1, new java.math.BigDecimal("12.50"), 0.25, 1.5f, "first", "abc", java.sql.Date.valueOf("2024-02-29"),
                    java.sql.Timestamp.valueOf("2024-02-29 13:45:10.123456"), new byte[] {0, (byte) 0xFF, 0x10}},
                {2, -7, null, null, "second", null, null, null, null},
                {3, null, null, null, null, null, null, null, null}};
            for (Object[] row : rows) {
                // JDBC parameter indexes start at 1, so array slot i binds parameter i + 1.
                for (int i = 0; i < row.length; i++)
                    p.setObject(i + 1, row[i]);
                // The bindings made for one row are replaced one by one in the next pass, because
                // every row sets all nine parameters.
                p.executeUpdate();
            }
            try (ResultSet rs = s.executeQuery("SELECT * FROM example ORDER BY id")) {
                ResultSetMetaData md = rs.getMetaData();
                while (rs.next()) {
                    System.out.println("row " + rs.getInt("id"));
                    for (int i = 1; i <= md.getColumnCount(); i++) {
                        Object v = rs.getObject(i);
                        // A byte[] would print only as an array identity, so the RAW value is
                        // shown as hex, 0x00FF10 for the first row.
                        if (v instanceof byte[]) {
                            StringBuilder hex = new StringBuilder("0x");
                            for (byte b : (byte[]) v) hex.append(String.format("%02X", b));
                            v = hex;
                        }
                        // The name is padded to 6 characters and the type name to 14 so the values
                        // line up; precision and scale come from the metadata.
                        System.out.printf("  %-6s %-14s (%d,%d) = %s%n", md.getColumnName(i),
                            md.getColumnTypeName(i), md.getPrecision(i), md.getScale(i), v);
                    }
                }
            }
        }
    }
}
