package com.dalretec.jdbc.sqlserver;

/**
 * Options a request is sent with: the query timeout in seconds (0 for none) and the row limit
 * (0 for all rows).
 */
public class TdsRequestOptions
{
    private static String footprint = "$Revision:   1.0.0.0  $";

    /**
     * A new instance has both fields at 0: no timeout and every row.
     */
    public int queryTimeout;
    public int maxRows;
}
