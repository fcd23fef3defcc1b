package com.dalretec.jdbc.oraclebase;

/**
 * The JDBC-facing side of an Oracle connection (the drivers' shared BaseConnection), handed to
 * values that create objects bound to their connection (LOBs, arrays, structs). Its error factory
 * is the Oracle connection's.
 */
public class BaseConnection extends com.dalretec.jdbc.mysqlbase.BaseConnection {
    private static String footprint = "$Revision:   1.0.0.0  $";

    public BaseConnection(OracleConnection implConnection) {
        this.implConnection = implConnection;
        // Errors created for this connection come from the Oracle connection context's error
        // factory.
        exceptions = implConnection.context.errors;
    }

    /** How a {t} literal gets its date: 0 or 2 today's date, 1 the date 1970-01-01. */
    public int getTimestampMapping() {
        return timeEscapeMode;
    }

    /** A bulk load into a table of this connection: the Oracle connection's direct path load. */
    @Override
    public com.dalretec.jdbc.extensions.DDBulkLoad getBulkLoad() throws java.sql.SQLException {
        if (implConnection.isClosed()) {
            // SQLState 08003 means the connection does not exist, which is reported here once it
            // is closed.
            throw exceptions.createException(6166, "08003");
        }
        return ((OracleConnection) implConnection).createBulkLoad();
    }

    /** A statement's direct path load keeps its server cursor open after a load. */
    public boolean keepOpen;

    /** Same as getAutoCommit. */
    public boolean isAutoCommit() {
        try {
            return getAutoCommit();
        } catch (java.sql.SQLException e) {
            // If getAutoCommit throws, the answer is true.
            return true;
        }
    }

    /** The connection's settings as given when it was opened. */
    public java.util.Properties getSettings() {
        return properties;
    }
}
