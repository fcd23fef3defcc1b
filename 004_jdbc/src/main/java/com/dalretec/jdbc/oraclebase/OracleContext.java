package com.dalretec.jdbc.oraclebase;

import java.net.Socket;

/**
 * What the parts of one Oracle connection share: the connection, its socket and its error
 * factory. Values reach their connection through it.
 */
public class OracleContext {
    private static String footprint = "$Revision:   1.0.0.0  $";

    public OracleConnection connection;
    public Socket socket;
    /**
     * One factory per connection, shared by every part that reaches it through this context.
     */
    public Binder errors = new Binder();
    /** Where a packet header holds the low byte of the packet's length. */
    public int lengthOffset = 1;
    /** Setting: national character columns are reported as CHAR/VARCHAR/CLOB, not NCHAR/... */
    public boolean standardNationalTypes;

    public OracleContext(OracleConnection connection) {
        // socket starts as null, and closeConnection checks for that.
        this.connection = connection;
    }

    public Binder getBinder() {
        return errors;
    }

    public boolean useStandardNationalTypes() {
        return standardNationalTypes;
    }
}
