package com.dalretec.jdbc.oraclebase;

/**
 * The JDBC-facing side of an Oracle connection, handed to values that create objects bound to
 * their connection (LOBs, arrays, structs).
 */
public class BaseConnection {
    private static String footprint = "$Revision:   1.0.0.0  $";

    public OracleConnection implConnection;
    /** How a {t} literal gets its date: 0 or 2 today's date, 1 the date 1970-01-01. */
    public int timestampMapping;
    /** The connection's settings as given when it was opened. */
    public java.util.Properties settings = new java.util.Properties();

    public BaseConnection(OracleConnection implConnection) {
        this.implConnection = implConnection;
    }

    public int getTimestampMapping() {
        return timestampMapping;
    }

    public java.util.Properties getSettings() {
        return settings;
    }
}
