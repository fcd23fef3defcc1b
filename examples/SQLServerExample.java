/*
 * Runs the same drop, create, insert and print steps as the MySQL example, with NVARCHAR and NCHAR
 * for text, DATETIME2(6) for the timestamp and VARBINARY for bytes. Both rows, one filled and one
 * all NULL, go in through one INSERT of literals and are read back in id order with each column's
 * metadata.
 */
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;

/**
 * Connects to SQL Server (here the stand-in TDS server of stubs/) by URL through DriverManager,
 * makes a table, fills it and prints its rows with each column's type, precision and scale. Run
 * (after mvn compile):
 *   java -cp target/classes examples/SQLServerExample.java [url] [user] [password]
 */
public class SQLServerExample {
    public static void main(String[] args) throws Exception {
        // Each argument is optional on its own; a missing one keeps its default.
        String url = args.length > 0 ? args[0] : "jdbc:dalretec:sqlserver://127.0.0.1:1433;DatabaseName=test";
        String user = args.length > 1 ? args[1] : "sa";
        String password = args.length > 2 ? args[2] : "secret";
        try (Connection c = DriverManager.getConnection(url, user, password);
             Statement s = c.createStatement()) {
            // No catch surrounds this, so an error from the DROP ends main.
            s.executeUpdate("DROP TABLE IF EXISTS example");
            s.executeUpdate("CREATE TABLE example (id INT NOT NULL, big BIGINT, price DECIMAL(10,2),"
                + " ratio FLOAT, name NVARCHAR(40), code NCHAR(3), born DATE, starts TIME(0),"
                + " stamp DATETIME2(6), flag BIT, data VARBINARY(16))");
            // 9223372036854775807 is Long.MAX_VALUE, the largest BIGINT; N'first' is a Unicode
            // literal, 0x00FF10 a three-byte binary literal, and {d ...} and {ts ...} are JDBC
            // escapes.
            s.executeUpdate("INSERT INTO example VALUES"
                + " (1, 9223372036854775807, 12.50, 0.25, N'first', 'abc', {d '2024-02-29'}, '13:45:10',"
                + " {ts '2024-02-29 13:45:10.123456'}, 1, 0x00FF10),"
                + " (2, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL)");
            try (ResultSet rs = s.executeQuery("SELECT * FROM example ORDER BY id")) {
                ResultSetMetaData md = rs.getMetaData();
                while (rs.next()) {
                    // getInt on id reads the row number before the columns are listed, so each
                    // block of lines is headed by its row.
                    System.out.println("row " + rs.getInt("id"));
                    for (int i = 1; i <= md.getColumnCount(); i++) {
                        Object v = rs.getObject(i);
                        // A byte[] would print only as an array identity, so the VARBINARY value
                        // is shown as hex.
                        if (v instanceof byte[]) {
                            StringBuilder hex = new StringBuilder("0x");
                            for (byte b : (byte[]) v) hex.append(String.format("%02X", b));
                            v = hex;
                        }
                        // The name is padded to 6 characters and the type name to 14; precision
                        // and scale come from the metadata, not from the value.
                        System.out.printf("  %-6s %-14s (%d,%d) = %s%n", md.getColumnName(i),
                            md.getColumnTypeName(i), md.getPrecision(i), md.getScale(i), v);
                    }
                }
            }
        }
    }
}
