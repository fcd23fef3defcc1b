package com.dalretec.jdbc.oraclebase;


import java.sql.SQLException;

/**
 * Base of the Oracle connection: the shared context, the JDBC connection that fronts it and its
 * settings. closeConnection marks it lost after a network failure.
 */
public class OracleConnection {
    private static String footprint = "$Revision:   1.0.0.0  $";

    public OracleContext context = new OracleContext(this);
    public BaseConnection baseConnection = new BaseConnection(this);
    public ConnectionOptions options = new ConnectionOptions();
    public boolean closed;

    /**
     * Closes the socket and marks the connection closed; the caller's operation then fails with
     * a communication error.
     */
    public void closeConnection() throws SQLException {
        closed = true;
        try {
            if (context.socket != null) {
                context.socket.close();
            }
        } catch (Exception e) {
            // the connection is gone either way
        }
        throw context.errors.createWithState(7004, "08S01");
    }
}
