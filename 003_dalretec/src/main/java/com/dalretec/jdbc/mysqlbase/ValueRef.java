package com.dalretec.jdbc.mysqlbase;

/**
 * The timestamp a value holder gives, read with or without a calendar.
 */
public class ValueRef extends DriverTimestamp
{
    private static String footprint = "$Revision:   1.0.0.0  $";

    public ValueRef(long millis, int nanos)
    {
        // Given Timestamp's getTime and getNanos, so both carry the sub-second part.
        super(millis, nanos);
    }
}
