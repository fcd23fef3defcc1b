/*
 * Reads a date column from a TDS session as a little-endian day count and turns it into calendar
 * fields or a java.sql.Date. onToken reads a one-byte length and then that many bytes, where a
 * length of zero means NULL. onTokenAt reads a length that the caller already knows, and onEnd
 * skips the value. Both conversions decode the buffer through readDayCount and normalise the
 * result with a GregorianCalendar held by the instance.
 */
package com.dalretec.jdbc.sqlserver;

import com.dalretec.jdbc.sqlserver.tds.TdsMessage;
import com.dalretec.jdbc.sqlserverbase.BaseData;
import com.dalretec.jdbc.mysqlbase.BaseConnection;
import com.dalretec.jdbc.sqlserverbase.BaseDateValue;
import com.dalretec.jdbc.sqlserverbase.CalendarDate;
import com.dalretec.mysqlutil.LocalizedException;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class DateValue extends BaseDateValue implements PacketListener {

    public DateValue(BaseConnection connection) {
        super(connection, 162, 4);
    }
    
    @Override
    public BaseData duplicate() throws SQLException {
        DateValue v = new DateValue(connection);
        if (isNull)
            v.isNull = true;
        else {
            v.isNull = false;
            v.length = length;
            System.arraycopy(data, 0, v.data, 0, length);
        }
        return v;
    }

    // This buffers a single piece of SQLData
    public void onToken(TdsMessage tdsMessage) throws SQLException {
        try {
            TdsSession input = tdsMessage.session;
            // A zero length only sets isNull, so data and length keep the previous value's bytes.
            int len = input.readUnsignedByte();
            if (len != 0) {
                input.readBytes(data, 0, len);
                length = len;
                isNull = false;
            } else
                isNull = true;
        } catch (LocalizedException e) {
            throw connection.getExceptions().createException(e);
        }
    }

    public void onEnd(TdsMessage tdsMessage) throws SQLException {
        try {
            TdsSession input = tdsMessage.session;
            int len = input.readUnsignedByte();
            if (len != 0)
                input.skipBytes(len);
        } catch (LocalizedException e) {
            throw connection.getExceptions().createException(e);
        }
    }

    public void onTokenAt(TdsMessage tdsMessage, int len) throws SQLException {
        try {
            TdsSession input = tdsMessage.session;
            input.readBytes(data, 0, len);
            length = len;
            isNull = false;
        } catch (LocalizedException e) {
            throw connection.getExceptions().createException(e);
        }
    }

    // Little-endian day count, returned as day of month relative to 1 January 0001
    final int readDayCount() {
        // The loop folds bytes from the last, which is most significant, down to the first, so the
        // bytes {0x1F, 0x00, 0x00} give n = 31.
        int n = 0;

        for (int i = length - 1; i >= 0; --i) {
            n = n * 256 + (data[i] & 255);
        }

        // Adding one maps a raw count of zero to day 1, which is 1 January 0001, and maps 31 to
        // day 32.
        n += 1;

        return n;
    }

    /**
     * Both conversions on this instance share this calendar, so each call overwrites its year,
     * month and day.
     */
    private GregorianCalendar calendar = (GregorianCalendar)Calendar.getInstance();
    // Gregorian change at the earliest instant makes the calendar purely Gregorian
    private static Date gregorianChange = new Date(Long.MIN_VALUE);

    @Override
    protected CalendarDate toCalendarDate(Calendar cal) {
        calendar.setGregorianChange(gregorianChange);
        int dayCount = readDayCount();

        // Setting year 1, month 0 (January) and an oversized day of the month relies on the
        // calendar's default leniency to roll forward. Day 32 reads back as 1 February 0001, and
        // day 259 reads back as 16 September 0001.
        calendar.set(1, 0, dayCount);

        return new CalendarDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                    calendar.get(Calendar.DAY_OF_MONTH), 0, 0, 0, 0, cal);
    }

    @Override
    protected java.sql.Date toSqlDate(Calendar cal) {
        calendar.setGregorianChange(gregorianChange);
        int dayCount = readDayCount();

        calendar.set(1, 0, dayCount);
        // The deprecated java.sql.Date constructor takes years since 1900 and a zero-based month,
        // which is why 1900 is subtracted here.
        java.sql.Date result = new java.sql.Date(calendar.get(Calendar.YEAR) - 1900, // year
                                                 calendar.get(Calendar.MONTH),       // month
                                                 calendar.get(Calendar.DAY_OF_MONTH) // day
                                                 );
        // With no caller calendar, the date is returned as the constructor built it, in the
        // default time zone.
        if (cal != null)
          return adjustToCalendar(result, cal, false);
        else
          return result;
    }
}
