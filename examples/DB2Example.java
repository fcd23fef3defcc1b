import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Connects to a DB2 server (here Derby's network server) by URL through DriverManager, makes a
 * table, inserts rows and commits, deletes one and rolls back, and prints the update counts.
 * Run (after mvn compile):
 *   java -cp target/classes examples/DB2Example.java [url] [user] [password]
 */
public class DB2Example {
    public static void main(String[] args) throws Exception {
        String url = args.length > 0 ? args[0] : "jdbc:dalretec:db2://127.0.0.1:1527;DatabaseName=db2t;ProductId=DNC10030";
        String user = args.length > 1 ? args[1] : "app";
        String password = args.length > 2 ? args[2] : "app";
        try (Connection c = DriverManager.getConnection(url, user, password);
             Statement s = c.createStatement()) {
            // On a first run there is no table to drop; the error is printed and the run goes on.
            try {
                s.executeUpdate("DROP TABLE example");
            } catch (SQLException e) {
                System.out.println("no table to drop: " + e.getMessage());
            }
            // This runs before autocommit is turned off, so the table is committed on its own and
            // no rollback below removes it.
            System.out.println("create: " + s.executeUpdate("CREATE TABLE example (id INTEGER NOT NULL, name VARCHAR(40), price DOUBLE)"));
            c.setAutoCommit(false);
            System.out.println("insert: " + s.executeUpdate("INSERT INTO example VALUES (1, 'first', 1.5), (2, 'second', 2.25), (3, NULL, NULL)"));
            System.out.println("insert: " + s.executeUpdate("INSERT INTO example VALUES (4, 'fourth', 4.0)"));
            c.commit();
            System.out.println("committed");
            // Only row 3 has a NULL price, so this prints 1; this update and the delete are undone
            // by the rollback.
            System.out.println("update: " + s.executeUpdate("UPDATE example SET price = 0 WHERE price IS NULL"));
            System.out.println("delete: " + s.executeUpdate("DELETE FROM example WHERE id = 2"));
            c.rollback();
            System.out.println("rolled back");
            // This prints 4 and is then rolled back, so the table keeps its four rows for the next
            // run.
            System.out.println("delete all: " + s.executeUpdate("DELETE FROM example"));
            c.rollback();
        }
    }
}
