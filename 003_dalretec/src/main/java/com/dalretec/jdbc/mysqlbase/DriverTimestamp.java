package com.dalretec.jdbc.mysqlbase;

import java.sql.Timestamp;

/**
 * A timestamp as the driver holds it, down to the nanosecond.
 */
public class DriverTimestamp extends Timestamp
{
    private static String footprint = "$Revision:   1.0.0.0  $";

    public DriverTimestamp(long millis, int nanos)
    {
        super(millis);
        // This must follow super. setNanos replaces the fraction that millis gave, so (1500,
        // 250000000) lands 1.25 s after the epoch.
        setNanos(nanos);
    }


    /**
     * A plain java.sql.Timestamp of the same instant, for the JDBC calls.
     */
    public Timestamp toTimestamp()
    {
        // getTime already holds the millisecond part of the nanos. setNanos restores the full
        // fraction.
        Timestamp timestamp = new Timestamp(getTime());
        timestamp.setNanos(getNanos());
        return timestamp;
    }
}
