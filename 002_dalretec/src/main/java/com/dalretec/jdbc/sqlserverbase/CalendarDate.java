package com.dalretec.jdbc.sqlserverbase;

import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * A date and time of day with nanoseconds, as fields. Fields beyond their range roll over
 * (day 32 of January is 1 February, 3600 seconds one hour). The calendar, when given, names the
 * time zone the fields are read in for toMillis and the java.sql values; else the default zone.
 */
public final class CalendarDate
{
    private static String footprint = "$Revision:   1.0.0.0  $";

    /**
     * A change date at the smallest Date makes g purely Gregorian, with no Julian calendar for
     * early dates.
     */
    private static final java.util.Date PURE_GREGORIAN = new java.util.Date(Long.MIN_VALUE);

    private final int year;
    private final int month;     // 0-based
    private final int day;
    private final int hour;
    private final int minute;
    private final int second;
    private final int nanos;
    private final Calendar calendar;

    public CalendarDate(int year, int month, int day, int hour, int minute, int second, int nanos, Calendar calendar)
    {
        // Normalising in UTC means no daylight-saving gap or overlap shifts the hour: 02:30 on a
        // spring-forward day stays 02:30.
        GregorianCalendar g = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        g.setGregorianChange(PURE_GREGORIAN);
        // Lenient, so out-of-range fields roll over instead of throwing. Month 12, day 1 becomes
        // January 1 of the next year.
        g.setLenient(true);
        // Drops the current time, so no milliseconds from the present leak into the fields.
        g.clear();
        g.set(year, month, day, hour, minute, second);
        int y = g.get(Calendar.YEAR);
        // BC years become astronomical numbers: 1 BC is 0, 2 BC is -1.
        this.year = g.get(Calendar.ERA) == GregorianCalendar.BC ? 1 - y : y;
        this.month = g.get(Calendar.MONTH);
        this.day = g.get(Calendar.DAY_OF_MONTH);
        this.hour = g.get(Calendar.HOUR_OF_DAY);
        this.minute = g.get(Calendar.MINUTE);
        this.second = g.get(Calendar.SECOND);
        // nanos is stored as given and never carried into the seconds.
        this.nanos = nanos;
        this.calendar = calendar;
    }

    /** The fields of calendar as it stands. */
    public CalendarDate(Calendar calendar, int nanos)
    {
        this(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH),
             calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND),
             nanos, calendar);
    }

    public int year() { return year; }
    public int month() { return month; }
    public int day() { return day; }
    public int hour() { return hour; }
    public int minute() { return minute; }
    public int second() { return second; }
    public int nanos() { return nanos; }

    /** Milliseconds since 1970 of the fields read in the calendar's zone (default zone if none). */
    public long toMillis()
    {
        // A clone, so clearing and setting fields leaves the caller's calendar unchanged.
        Calendar c = calendar != null ? (Calendar) calendar.clone() : new GregorianCalendar();
        c.clear();
        c.set(year, month, day, hour, minute, second);
        // Adds only whole milliseconds: 123,456,789 ns adds 123 ms.
        return c.getTimeInMillis() + nanos / 1000000;
    }

    public Timestamp toTimestamp()
    {
        // Starts from the whole second, and setNanos then sets the fraction. setNanos throws
        // IllegalArgumentException for nanos outside 0 to 999,999,999.
        Timestamp ts = new Timestamp(toMillis() - nanos / 1000000);
        ts.setNanos(nanos);
        return ts;
    }

    public Date toDate()
    {
        Calendar c = calendar != null ? (Calendar) calendar.clone() : new GregorianCalendar();
        c.clear();
        // Year, month and day only: the Date is midnight of that day in the calendar's zone.
        c.set(year, month, day);
        return new Date(c.getTimeInMillis());
    }

    public Time toTime()
    {
        Calendar c = calendar != null ? (Calendar) calendar.clone() : new GregorianCalendar();
        c.clear();
        // The time of day on the epoch day, in the calendar's zone.
        c.set(1970, 0, 1, hour, minute, second);
        return new Time(c.getTimeInMillis());
    }

    /** yyyy-mm-dd hh:mm:ss followed by exactly scale fraction digits (none for scale 0). */
    public String format(int scale)
    {
        StringBuilder sb = dateTime();
        if (scale > 0) {
            // Adding 10^9 pads nanos to nine digits, then the first scale digits are kept. Nanos
            // 5,000,000 at scale 3 gives "005"; a scale above 9 throws
            // StringIndexOutOfBoundsException.
            String digits = Integer.toString(1000000000 + nanos).substring(1, 1 + scale);
            sb.append('.').append(digits);
        }
        return sb.toString();
    }

    /** yyyy-mm-dd */
    public String formatDate()
    {
        return pad(new StringBuilder(), year, 4).append('-').append(pad(new StringBuilder(), month + 1, 2))
            .append('-').append(pad(new StringBuilder(), day, 2)).toString();
    }

    /** yyyy-mm-dd hh:mm:ss.f, the fraction without trailing zeros (at least one digit). */
    public String toString()
    {
        StringBuilder sb = dateTime();
        String digits = Integer.toString(1000000000 + nanos).substring(1);
        int end = digits.length();
        // Trailing zeros go but one digit stays: 0 nanos prints ".0", 120,000,000 prints ".12".
        while (end > 1 && digits.charAt(end - 1) == '0')
            end--;
        return sb.append('.').append(digits, 0, end).toString();
    }

    private StringBuilder dateTime()
    {
        StringBuilder sb = new StringBuilder(formatDate());
        sb.append(' ');
        pad(sb, hour, 2).append(':');
        pad(sb, minute, 2).append(':');
        pad(sb, second, 2);
        return sb;
    }

    private static StringBuilder pad(StringBuilder sb, int value, int width)
    {
        String s = Integer.toString(value);
        // Zero-pads on the left: year 12 prints as 0012, year 12345 in full.
        for (int i = s.length(); i < width; i++)
            sb.append('0');
        return sb.append(s);
    }
}
