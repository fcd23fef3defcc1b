package com.dalretec.jdbc.oraclebase;


import com.dalretec.jdbc.mysqlbase.DriverConnection;

import java.sql.SQLException;

/**
 * Base of the Oracle connection, the Oracle family's DriverConnection: the shared context, the
 * JDBC connection that fronts it and its settings. closeConnection marks it lost after a network
 * failure.
 */
public abstract class OracleConnection extends DriverConnection {
    private static String footprint = "$Revision:   1.0.0.0  $";

    /**
     * Field initializers run in order before the constructor body, so context exists when the
     * constructor reads context.errors. BaseConnection receives this connection before options is
     * set.
     */
    public OracleContext context = new OracleContext(this);
    public BaseConnection baseConnection = new BaseConnection(this);
    public ConnectionOptions options = new ConnectionOptions();
    public boolean closed;

    public OracleConnection() {
        // The connection and its context share one error factory.
        exceptions = context.errors;
        sqlConnection = baseConnection;
    }

    /** A bulk load of this connection (getBulkLoad). */
    public abstract BaseStatement createBulkLoad() throws SQLException;

    /** The converter of the database character set. */
    public abstract com.dalretec.oracleutil.CharConverter getCharsetConverter();

    public boolean isClosed() {
        return closed;
    }

    /** A statement gives its results one after another. */
    public boolean ignoresMoreResults() {
        // Results come one after another, not skipped.
        return false;
    }

    public String getDatabaseProductName() {
        return "Oracle";
    }

    /**
     * Closes the socket and marks the connection closed; the caller's operation then fails with
     * a communication error.
     */
    public void closeConnection() throws SQLException {
        // Marked closed first, so isClosed is true even if closing the socket fails.
        closed = true;
        try {
            if (context.socket != null) {
                context.socket.close();
            }
        } catch (Exception e) {
            // the connection is gone either way
        }
        // Always throws; 08S01 is the SQLSTATE for a communication link failure.
        throw context.errors.createWithState(7004, "08S01");
    }
}
