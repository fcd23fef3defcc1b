package com.dalretec.jdbc.oraclebase;

/**
 * A LOB locator: the bytes by which the server names one LOB value. LOB values hand it out; the
 * LOB operations send it back.
 */
public abstract class OracleLocator {
    private static String footprint = "$Revision:   1.0.0.0  $";

    /** The locator bytes as the server sent them. */
    public abstract byte[] getBytes();
}
