package com.dalretec.jdbc.db2base;

/**
 * A result without rows.
 */
public class BaseEmptyResults extends BaseResults {
    private static String footprint = "$Revision:   1.0.0.0  $";

    public int getResultType() {
        return 2;
    }

    public void release() {
    }
}
