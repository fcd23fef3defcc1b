package com.dalretec.jdbc.mysqlbase;

/**
 * Clock readings for timing driver operations.
 */
public class TimeUtil
{
    private static String footprint = "$Revision:   1.0.0.0  $";

    /**
     * Milliseconds since the epoch.
     */
    public static long currentTime()
    {
        // Wall-clock time; it can jump when the system clock is set.
        return System.currentTimeMillis();
    }
}
