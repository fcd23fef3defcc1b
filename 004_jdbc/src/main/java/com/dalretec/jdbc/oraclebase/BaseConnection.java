package com.dalretec.jdbc.oraclebase;

/**
 * The JDBC-facing side of an Oracle connection, handed to values that create objects bound to
 * their connection (LOBs, arrays, structs).
 */
public class BaseConnection {
    private static String footprint = "$Revision:   1.0.0.0  $";

    public OracleConnection implConnection;

    public BaseConnection(OracleConnection implConnection) {
        this.implConnection = implConnection;
    }
}
