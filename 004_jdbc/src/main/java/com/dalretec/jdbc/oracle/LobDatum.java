package com.dalretec.jdbc.oracle;

/**
 * A LOB column value as a fetch sees it: its locator, and whether its content came inline with
 * the row. Locators of values whose content did not come complete are registered with the
 * connection, so the server keeps them valid while the cursor is open.
 */
public interface LobDatum {
    /** True when the whole content came with the row. */
    boolean isComplete();

    /**
     * Read with getLength, the length of the locator these bytes hold.
     */
    byte[] getLocator();

    /** Length of the locator bytes. */
    int getLength();

    /** Locator and its length as held in a buffered (snapshot) read; length 0 when none. */
    byte[] getBufferedLocator();

    /**
     * Pairs with getBufferedLocator as getLength pairs with getLocator.
     */
    int getBufferedLength();

    /** Called once the locator is registered with the connection. */
    void markRegistered();

    /** The converter of the LOB's characters. */
    void setCharsetConverter(com.dalretec.oracleutil.CharConverter converter);

    /** Whether the LOB's first bytes came with the row (array binds with LOB prefetch). */
    void setPrefetched(boolean prefetched);
}
