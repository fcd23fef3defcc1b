package com.dalretec.jdbc.db2base;

import com.dalretec.mysqlutil.VersionUtil;

/**
 * What this Java offers the DB2 driver's optional features.
 */
public final class DrdaSupport
{
    private static String footprint = "$Revision: #1 $";

    /**
     * No instances are made; everything here is static.
     */
    private DrdaSupport()
    {
    }

    /**
     * Whether stream parameters may be sent as BLOBs (sendStreamAsBlob): the JDBC 4 stream
     * setters with a length, from Java 6 on.
     */
    public static boolean isAvailable()
    {
        // The comparison is on a float version number, so 1.6 itself counts.
        return VersionUtil.getJavaVersion() >= 1.6f;
    }
}
