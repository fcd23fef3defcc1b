package com.dalretec.jdbc.db2base;

import com.dalretec.jdbc.mysqlbase.BlobBase;

/**
 * A DB2 BLOB value (the drivers' BlobBase): held by the driver, or read from the server through
 * a locator. getMaxLength is the most a value may hold.
 */
public abstract class Db2BlobBase extends BlobBase {
    private static String footprint = "$Revision:   1.0.0.0  $";

    /** The error factory of the value's connection. */
    public SqlErrorFactory errors;

    /**
     * The same factory goes to BlobBase and is kept here typed as SqlErrorFactory, so its DB2
     * methods need no cast.
     */
    public Db2BlobBase(SqlErrorFactory errors) {
        super(errors);
        this.errors = errors;
    }

    public abstract long getMaxLength();

    /** True when the value stays on the server and is read through its locator. */
    public abstract boolean isLocatorBased();
}
