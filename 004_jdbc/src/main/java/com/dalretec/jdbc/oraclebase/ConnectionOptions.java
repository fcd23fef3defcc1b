package com.dalretec.jdbc.oraclebase;

/**
 * Connection settings the network layer reads.
 */
public class ConnectionOptions {
    private static String footprint = "$Revision:   1.0.0.0  $";

    /** Socket read timeout in milliseconds; 0 waits for ever. */
    public int readTimeout;

    /** Each execute call commits when it succeeds (its 0x100 option): autocommit. */
    public boolean extendedMode;
}
