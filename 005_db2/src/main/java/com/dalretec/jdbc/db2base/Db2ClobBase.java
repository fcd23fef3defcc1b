package com.dalretec.jdbc.db2base;

import com.dalretec.jdbc.mysqlbase.ClobBase;

/**
 * A DB2 CLOB value (the drivers' ClobBase): held by the driver, or read from the server through
 * a locator. getMaxLength is the most a value may hold.
 */
public abstract class Db2ClobBase extends ClobBase {
    private static String footprint = "$Revision:   1.0.0.0  $";

    /** The error factory of the value's connection. */
    public SqlErrorFactory errors;

    /**
     * The same factory goes to ClobBase and is kept here typed as SqlErrorFactory, so its DB2
     * methods need no cast.
     */
    public Db2ClobBase(SqlErrorFactory errors) {
        super(errors);
        this.errors = errors;
    }

    public abstract long getMaxLength();

    /** True when the value stays on the server and is read through its locator. */
    public abstract boolean isLocatorBased();
}
