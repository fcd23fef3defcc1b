/*
 * Reads url, user and password from up to three arguments, then drops and recreates the table,
 * inserts one row with a value in every column and one row of all NULLs, and reads both back. Each
 * value is printed beside its column's name, type name, precision and scale, so one run shows how
 * each MySQL type is described and what getObject returns for it.
 */
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;

/**
 * Connects to MySQL/MariaDB by URL through DriverManager, makes a table, fills it and prints its
 * rows with each column's type, precision and scale. Run (after mvn package or compile):
 *   java -cp target/classes examples/MySQLExample.java [url] [user] [password]
 */
public class MySQLExample {
    public static void main(String[] args) throws Exception {
        // Each argument is optional on its own: with only one argument the URL changes and the
        // user and password keep their defaults.
        String url = args.length > 0 ? args[0] : "jdbc:dalretec:mysql://127.0.0.1:3306;DatabaseName=test";
        String user = args.length > 1 ? args[1] : "test";
        String password = args.length > 2 ? args[2] : "test";
        // The try-with-resources closes the statement and then the connection when the block ends,
        // even if a statement throws.
        try (Connection c = DriverManager.getConnection(url, user, password);
             Statement s = c.createStatement()) {
            // IF EXISTS lets a first run, with no table yet, go on without an error, so no catch
            // is needed here.
            s.executeUpdate("DROP TABLE IF EXISTS example");
            s.executeUpdate("CREATE TABLE example (id INT, big BIGINT UNSIGNED, price DECIMAL(10,2),"
                + " ratio DOUBLE, name VARCHAR(40), code CHAR(3), day DATE, at TIME,"
                + " stamp DATETIME(6), flag BIT(1), note TEXT, data BLOB)");
            // The first row puts 18446744073709551615, the largest BIGINT UNSIGNED and one more
            // than twice Long.MAX_VALUE, into big; the {d ...} and {ts ...} forms are JDBC escapes
            // for date and timestamp literals.
            s.executeUpdate("INSERT INTO example VALUES"
                + " (1, 18446744073709551615, 12.50, 0.25, 'first', 'abc', {d '2024-02-29'}, '13:45:10',"
                + " {ts '2024-02-29 13:45:10.123456'}, b'1', 'some text', x'00FF10'),"
                + " (2, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL)");
            // ORDER BY id prints the filled row 1 before the all-NULL row 2.
            try (ResultSet rs = s.executeQuery("SELECT * FROM example ORDER BY id")) {
                ResultSetMetaData md = rs.getMetaData();
                while (rs.next()) {
                    System.out.println("row " + rs.getInt("id"));
                    for (int i = 1; i <= md.getColumnCount(); i++) {
                        Object v = rs.getObject(i);
                        // A byte[] prints only as an array identity, so binary values are turned
                        // into hex instead; x'00FF10' prints as 0x00FF10.
                        if (v instanceof byte[]) {
                            StringBuilder hex = new StringBuilder("0x");
                            for (byte b : (byte[]) v) hex.append(String.format("%02X", b));
                            v = hex;
                        }
                        // The name is padded to 6 characters and the type name to 16 so the values
                        // line up; precision and scale come from the metadata, not from the value.
                        System.out.printf("  %-6s %-16s (%d,%d) = %s%n", md.getColumnName(i),
                            md.getColumnTypeName(i), md.getPrecision(i), md.getScale(i), v);
                    }
                }
            }
        }
    }
}
