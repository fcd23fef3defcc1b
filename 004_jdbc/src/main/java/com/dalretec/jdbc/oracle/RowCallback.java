package com.dalretec.jdbc.oracle;

/**
 * Receives the LOB locators met while rows are read, so they can be registered with the
 * connection and released when the cursor closes.
 */
public interface RowCallback {
    /**
     * Called for each LOB locator met in a row, with the datum that carries it, so the locator can
     * be released when the cursor closes.
     */
    void addDescriptor(byte[] locator, int length, LobDatum datum);
}
