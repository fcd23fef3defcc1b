package com.dalretec.jdbc.oracle;

import com.dalretec.jdbc.oraclebase.OracleConnection;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * The Oracle connection as its values and messages see it: scratch buffers shared by the values
 * of the connection and the time zone work of the timestamp values.
 */
public class OracleImplConnection extends OracleConnection {
    private static String footprint = "$Revision:   1.0.0.0  $";

    /** Scratch chars for formatting values; the text is copied out before it is reused. */
    public char[] charBuffer = new char[128];
    /** Scratch for building number strings. */
    public StringBuilder numberBuffer = new StringBuilder(64);
    /** Calendar of the session time zone, used to show values kept in UTC. */
    public Calendar formatCalendar = Calendar.getInstance();
    /** Calendar in UTC, holding the fields of the latest value decoded. */
    public Calendar utcCalendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
    /** When set, suffixChars (such as a time zone name) follow formatted timestamps. */
    public boolean hasSuffix;
    public char[] suffixChars = new char[0];

    /**
     * A TIMESTAMP WITH TIME ZONE value names its zone by region when the high bit of byte 11 is
     * set. The region table is not at hand, so the offset of the session time zone at the
     * value's instant is written in its place, in the hour+20, minute+60 form of bytes 11 and 12.
     */
    public void adjustTimeZoneBytes(byte[] bytes) {
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        utc.clear();
        utc.set(((bytes[0] & 255) - 100) * 100 + (bytes[1] & 255) - 100, bytes[2] - 1, bytes[3],
                bytes[4] - 1, bytes[5] - 1, bytes[6] - 1);
        int offsetMinutes = formatCalendar.getTimeZone().getOffset(utc.getTimeInMillis()) / 60000;
        bytes[11] = (byte) (offsetMinutes / 60 + 20);
        bytes[12] = (byte) (offsetMinutes % 60 + 60);
    }
}
