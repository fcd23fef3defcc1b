/*
 * Decodes a 4-byte SQL Server smalldatetime from the inherited data buffer into a Date, Time,
 * Timestamp, CalendarDate or string, at minute precision with no fraction of a second. Each public
 * getter first returns null when isNull is set. Otherwise it calls decodeSmallDateTime, which
 * rewrites the shared days and seconds fields. It then places those values into a calendar set to
 * January 1900, with days as the day of month. Any exception that is not an SQLException becomes
 * message 6024 from the supplied MessageHolder.
 */
package com.dalretec.jdbc.sqlserver;

import com.dalretec.jdbc.mysqlbase.BaseConnection;
import com.dalretec.jdbc.sqlserverbase.BaseScaledDateTimeValue;
import com.dalretec.jdbc.sqlserverbase.CalendarDate;
import com.dalretec.jdbc.mysqlbase.MessageHolder;

import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.GregorianCalendar;

public abstract class SmallDateTimeValue extends BaseScaledDateTimeValue
{
    /**
     * days and seconds hold the most recent decodeSmallDateTime result. days already includes the
     * added one, and seconds is always a whole number of minutes.
     */
    int            days;
    int         seconds;
    /**
     * getTimestamp creates this calendar on first use and reuses it afterwards in the default time
     * zone, clearing it before each use.
     */
    GregorianCalendar calendar;

    public SmallDateTimeValue(BaseConnection connection, int type)
    {
        super(connection, type, 0, 4);
    }

    @Override
    public Date getDateCalendar(int scale, Calendar calendar, MessageHolder exceptions) throws SQLException
    {
        if (isNull) {
            return null;
        }
        else {
            try {
                // A null calendar makes toDate fail on clone with a NullPointerException, which
                // the catch reports as message 6024.
                return toDate(calendar);
            }
            catch (Exception e) {
                if (e instanceof SQLException) {
                    throw(SQLException)e;
                }
                throw exceptions.createException(6024);
            }
        }
    }

    @Override
    public Time getTimeCalendar(int scale, Calendar calendar, MessageHolder exceptions) throws SQLException
    {
        if (isNull) {
            return null;
        }
        else {
            try {
                return toTime(calendar);
            }
            catch (Exception e) {
                if (e instanceof SQLException) {
                    throw(SQLException)e;
                }
                throw exceptions.createException(6024);
            }
        }
    }

    @Override
    public CalendarDate getTimestampCalendar(int scale, Calendar calendar, MessageHolder exceptions) throws SQLException
    {
        if (isNull) {
            return null;
        }
        else {
            try {
                return toDateTimeValue(calendar);
            }
            catch (Exception e) {
                if (e instanceof SQLException) {
                    throw(SQLException)e;
                }
                throw exceptions.createException(6024);
            }
        }
    }

    @Override
    public String getString() throws SQLException
    {
        if (isNull) {
            return null;
        }
        // Unexpected exceptions from this overload are not mapped to message 6024 and propagate as
        // thrown.
        return toCalendarDate((Calendar)null).toString();
    }

    @Override
    public String getString(int precision, MessageHolder exceptions) throws SQLException
    {
        if (isNull) {
            return null;
        }
        else {
            try {
                String squeezed = toCalendarDate((Calendar)null).toString();
                // A precision of -1 leaves the text whole; otherwise only the first precision
                // characters are kept.
                if (precision != (-1) && squeezed.length() > precision) {
                    squeezed = squeezed.substring(0, precision);
                }
                return squeezed;
            }
            catch (Exception e) {
                if (e instanceof SQLException) {
                    throw(SQLException)e;
                }
                throw exceptions.createException(6024);
            }
        }
    }

    @Override
    public Timestamp getTimestamp(MessageHolder exceptions) throws SQLException
    {
        if (isNull) {
            return null;
        }
        else {
            try {

                if (calendar == null) {
                    calendar = new GregorianCalendar();
                }

                calendar.clear();

                decodeSmallDateTime();
                // The default calendar is lenient, so day counts past 31 roll into later months
                // and years.
                calendar.set(1900,0,days,0,0,seconds);

                long millis = calendar.getTimeInMillis();
                // No nanos are set, so the Timestamp's fraction stays zero, matching the minute
                // resolution.
                return new Timestamp(millis);
            }
            catch (Exception e) {
                if (e instanceof SQLException) {
                    throw(SQLException)e;
                }
                throw exceptions.createException(6024);
            }
        }
    }

    @Override
    protected CalendarDate toCalendarDate(Calendar calendar) throws SQLException
    {
        decodeSmallDateTime();
        // The nanos argument is 0 because this type stores no fraction of a second.
        return new CalendarDate(1900,0,days,0,0,seconds,0,calendar);
    }

    // Bytes 0-1: days since 1900-01-01, bytes 2-3: minutes since midnight (little endian)
    final void decodeSmallDateTime()
    {
        // Both bytes are masked, so days is unsigned from 0 to 65535, and dates before 1900-01-01
        // cannot occur.
        days    = ((data[0]&0xFF) | ((data[1]&0xFF) << 8));
        // The stored minute count is converted to seconds; for example, bytes D0 02 give 720
        // minutes, which is 43200 seconds or 12:00:00.
        seconds = ((data[2]&0xFF) |((data[3]&0xFF) << 8)) * 60;
        // Adds one so that stored day 0 becomes January 1, 1900.
        days++;
    }

    final Date toDate(Calendar calendar)
    {
        decodeSmallDateTime();
        // Cloning keeps the caller's time zone without changing the caller's calendar.
        calendar = (Calendar)calendar.clone();
        calendar.clear();
        calendar.set(1900,0,days,0,0,seconds);
        return new Date(calendar.getTimeInMillis());
    }

    final CalendarDate toDateTimeValue(Calendar calendar)
    {
        decodeSmallDateTime();
        calendar = (Calendar)calendar.clone();
        calendar.clear();
        // Leniency is forced because the cloned calendar may be strict, and day counts beyond 31
        // must roll into later months.
        calendar.setLenient(true);
        calendar.set(1900,0,days,0,0,seconds);
        return new CalendarDate(calendar,0);
    }

    final Time toTime(Calendar calendar)
    {
        decodeSmallDateTime();
        calendar = (Calendar)calendar.clone();
        calendar.clear();
        // Only the time of day is kept, placed on 1970-01-01.
        calendar.set(1970,0,1,0,0,seconds);
        return new Time(calendar.getTimeInMillis());
    }
}
