package com.dalretec.jdbc.db2base;

/**
 * A result of rows the driver holds itself (generated keys): rows of values, read one by one.
 */
public class BaseArrayResults extends BaseResults {
    private static String footprint = "$Revision:   1.0.0.0  $";

    public final DataValue[][] rows;

    public BaseArrayResults(DataValue[][] rows) {
        this.rows = rows;
    }

    public int getResultType() {
        return 2;
    }

    public void release() {
    }
}
