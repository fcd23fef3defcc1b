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
        exceptions = implConnection.context.errors;
    }

    /** How a {t} literal gets its date: 0 or 2 today's date, 1 the date 1970-01-01. */
    public int getTimestampMapping() {
        return timeEscapeMode;
    }

    /** The connection's settings as given when it was opened. */
    public java.util.Properties getSettings() {
        return properties;
    }
}
