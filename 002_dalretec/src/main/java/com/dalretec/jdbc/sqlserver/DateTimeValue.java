/*
 * Decodes an 8-byte SQL Server datetime from the inherited data buffer and returns it as a
 * java.sql Date, Time or Timestamp, a CalendarDate or a string. Each public getter first returns
 * null when the inherited isNull flag is set. Otherwise it calls decodeDateTime, which rewrites
 * the shared days, seconds and nanos fields. It then places those values into a calendar set to
 * January 1900, with days as the day of month and seconds as the second. Any exception that is not
 * an SQLException is replaced by message 6024 from the supplied MessageHolder. Because decoding
 * writes instance fields, concurrent calls on one instance would share them.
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

public class DateTimeValue extends BaseScaledDateTimeValue
{
    /**
     * These three fields are the results of the most recent decodeDateTime call. days already
     * includes the added one, so it is used directly as a day of month in January 1900.
     */
    private int           days;
    private int        seconds;
    private int          nanos;

    /**
     * getTimestamp creates this calendar on first use and reuses it afterwards, clearing it on
     * each call. It uses the default time zone, unlike the calendar-taking getters, which clone
     * the caller's calendar.
     */
    GregorianCalendar calendar;

    public DateTimeValue(BaseConnection connection, int type)
    {
        super(connection, type, 3, 8);
    }

    @Override
    protected CalendarDate toCalendarDate(Calendar calendar) throws SQLException
    {
        decodeDateTime();
        // Month 0 is January in Calendar numbering. With days 1 and seconds 0, the result is
        // 1900-01-01 00:00:00.
        return new CalendarDate(1900,0,days,0,0,seconds,nanos,calendar);
    }

    @Override
    public Date getDateCalendar(int scale, Calendar calendar, MessageHolder exceptions) throws SQLException
    {
        if (isNull) {
            return null;
        }
        else {
            try {
                // toDate clones the calendar it is given, so a null calendar causes a
                // NullPointerException, which the catch below turns into message 6024.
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
        // Unlike the other getters, this overload does not convert unexpected exceptions into
        // message 6024; they propagate unchanged.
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
                // A precision of -1 means no limit. Otherwise the text is cut to that many
                // characters; for example, precision 10 on a 23-character string keeps only its
                // first 10 characters.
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

                decodeDateTime();
                // A new GregorianCalendar is lenient, so a day or second count beyond its field's
                // range rolls forward. For example, days 45 gives February 14 and seconds 3661
                // gives 01:01:01.
                calendar.set(1900,0,days,0,0,seconds);

                long millis = calendar.getTimeInMillis();

                Timestamp value = new Timestamp(millis);
                // setNanos replaces the whole fractional second of the Timestamp, so the fraction
                // comes only from the decoded ticks and not from the calendar's milliseconds.
                value.setNanos(nanos);
                return value;
            }
            catch (Exception e) {
                if (e instanceof SQLException) {
                    throw(SQLException)e;
                }
                throw exceptions.createException(6024);
            }
        }
    }

    // Bytes 0-3: days since 1900-01-01, bytes 4-7: 1/300 second ticks since midnight (little endian)
    final void decodeDateTime()
    {
        byte[] bytes = this.data;
        int ticks;

        nanos = 0;
        // Only the top byte is left unmasked, so its sign bit makes days and ticks signed 32-bit
        // values; a negative day count lands before 1900.
        days = ((bytes[0]&0xFF) | ((bytes[1]&0xFF) << 8) | ((bytes[2]&0xFF) << 16) | (((int)bytes[3]) << 24));
        ticks = ((bytes[4]&0xFF) | ((bytes[5]&0xFF) << 8) | ((bytes[6]&0xFF) << 16) | (((int)bytes[7]) << 24));

        // Ticks are converted to milliseconds with rounding. For example, ticks 100 gives
        // (1000+1)/3 = 333 ms, ticks 2 gives 21/3 = 7 ms, and ticks 300 gives 1 second and 0 ms.
        seconds = (ticks/300);
        nanos  = 1000000*((10*(ticks -(seconds)*300)+1)/3);
        // Adds one so that stored day 0 becomes day of month 1, which is 1900-01-01.
        days++;
    }

    final Date toDate(Calendar calendar)
    {
        decodeDateTime();
        // The caller's calendar is cloned so that its time zone is used without the caller's
        // object being modified.
        calendar = (Calendar)calendar.clone();
        calendar.clear();
        // The resulting Date keeps the time of day in its milliseconds, and the nanos fraction is
        // dropped.
        calendar.set(1900,0,days,0,0,seconds);
        return new Date(calendar.getTimeInMillis());
    }

    final CalendarDate toDateTimeValue(Calendar calendar)
    {
        decodeDateTime();
        calendar = (Calendar)calendar.clone();
        calendar.clear();
        // The clone may be non-lenient. Leniency is forced here so that a day count far beyond 31
        // rolls into later months instead of being rejected.
        calendar.setLenient(true);
        calendar.set(1900,0,days,0,0,seconds);
        return new CalendarDate(calendar, nanos);
    }

    final Time toTime(Calendar calendar)
    {
        decodeDateTime();
        calendar = (Calendar)calendar.clone();
        calendar.clear();
        // The days are ignored and the time is placed on 1970-01-01; the sub-second fraction is
        // dropped.
        calendar.set(1970,0,1,0,0,seconds);
        return new Time(calendar.getTimeInMillis());
    }
}
