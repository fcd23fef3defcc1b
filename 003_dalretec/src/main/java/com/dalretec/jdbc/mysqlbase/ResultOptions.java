package com.dalretec.jdbc.mysqlbase;

/**
 * The limits a statement puts on its result sets: at most maxRows rows (0: all) and at most
 * maxFieldSize bytes or characters of a character or binary value (0: all).
 */
public class ResultOptions
{
    private static String footprint = "$Revision:   1.0.0.0  $";

    public int maxRows;
    public int maxFieldSize;
    /**
     * Rows per fetch as set by setFetchSize. Here it is only stored and reported.
     */
    public int fetchSize;
}
