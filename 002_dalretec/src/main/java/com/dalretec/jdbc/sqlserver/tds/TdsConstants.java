package com.dalretec.jdbc.sqlserver.tds;

import java.util.GregorianCalendar;

/**
 * Constants of the TDS protocol and of the server's types.
 */
public final class TdsConstants
{
    private static String footprint = "$Revision:   1.0.0.0  $";

    /**
     * The last instant a datetime holds, 9999-12-31 23:59:59.997, in milliseconds in the default
     * time zone. A {ts} escape after it cannot be sent in the {ts} form.
     */
    public static final long MAX_FORMATTED_MILLIS =
        new GregorianCalendar(9999, 11, 31, 23, 59, 59).getTimeInMillis() + 997;

    /**
     * There are no instances. MAX_FORMATTED_MILLIS is computed once at class load, so it uses the
     * default time zone in force at that moment.
     */
    private TdsConstants()
    {
    }
}
