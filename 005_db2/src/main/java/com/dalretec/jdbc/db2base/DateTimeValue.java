package com.dalretec.jdbc.db2base;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * A date, time or timestamp read from or written to the server: its fields in a calendar (the
 * caller's, else the default zone's) and the fraction of the second in nanoseconds.
 */
public class DateTimeValue
{
    private static String footprint = "$Revision: #1 $";

    private final Calendar calendar;
    private final int nanos;

    /** The month is zero-based, as a Calendar's. */
    public DateTimeValue(int year, int month, int day, int hour, int minute, int second, int nanos, Calendar cal)
    {
        // The calendar is cloned so that setting fields here leaves the caller's calendar as it
        // was.
        calendar = cal == null ? new GregorianCalendar() : (Calendar) cal.clone();
        // set leaves the milliseconds alone; clear zeroes them, so the fraction of the second
        // lives only in nanos.
        calendar.clear();
        calendar.set(year, month, day, hour, minute, second);
        this.nanos = nanos;
    }

    public DateTimeValue(Calendar cal, int nanos)
    {
        // The calendar is kept, not copied, so later changes to cal show in the getters.
        calendar = cal;
        this.nanos = nanos;
    }

    public int getHours()
    {
        return calendar.get(Calendar.HOUR_OF_DAY);
    }

    public int getMinutes()
    {
        return calendar.get(Calendar.MINUTE);
    }

    public int getSeconds()
    {
        return calendar.get(Calendar.SECOND);
    }
}
