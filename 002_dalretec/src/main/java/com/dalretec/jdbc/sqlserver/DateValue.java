package com.dalretec.jdbc.sqlserver;

import com.dalretec.jdbc.sqlserver.tds.TdsMessage;
import com.dalretec.jdbc.sqlserverbase.AbstractValue;
import com.dalretec.jdbc.sqlserverbase.BaseConnection;
import com.dalretec.jdbc.sqlserverbase.BaseDateValue;
import com.dalretec.jdbc.sqlserverbase.CalendarDate;
import com.dalretec.sqlserverutil.DriverException;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Date stored as a little-endian day count. A zero length prefix means NULL.
 */
public class DateValue extends BaseDateValue implements PacketListener {

    public DateValue(BaseConnection connection) {
        super(connection, 162, 4);
    }
    
    @Override
    public AbstractValue copy() throws SQLException {
        // Copies only the bytes in use, not the whole buffer.
        DateValue v = new DateValue(connection);
        if (nullFlag)
            v.nullFlag = true;
        else {
            v.nullFlag = false;
            v.length = length;
            System.arraycopy(bytes, 0, v.bytes, 0, length);
        }
        return v;
    }

    // This buffers a single piece of SQLData
    public void onToken(TdsMessage tdsMessage) throws SQLException {
        try {
            TdsSession input = tdsMessage.input;
            int len = input.readUnsignedByte();
            if (len != 0) {
                input.readBytes(bytes, 0, len);
                length = len;
                nullFlag = false;
            } else
                nullFlag = true;
        } catch (DriverException e) {
            throw connection.getExceptions().convert(e);
        }
    }

    public void onEnd(TdsMessage tdsMessage) throws SQLException {
        try {
            TdsSession input = tdsMessage.input;
            int len = input.readUnsignedByte();
            if (len != 0)
                input.skip(len);
        } catch (DriverException e) {
            throw connection.getExceptions().convert(e);
        }
    }

    public void onTokenAt(TdsMessage tdsMessage, int len) throws SQLException {
        try {
            TdsSession input = tdsMessage.input;
            input.readBytes(bytes, 0, len);
            length = len;
            nullFlag = false;
        } catch (DriverException e) {
            throw connection.getExceptions().convert(e);
        }
    }

    // Little-endian day count, returned as day of month relative to 1 January 0001
    final int readDayCount() {
        int n = 0;

        for (int i = length - 1; i >= 0; --i) {
            // The most significant byte comes last, so the loop runs backwards. For example, bytes
            // 0x02, 0x01 give 258.
            n = n * 256 + (bytes[i] & 255);
        }

        // Plus one so that day 0 maps to day-of-month 1 in calendar.set below.
        n += 1;

        return n;
    }

    private GregorianCalendar calendar = (GregorianCalendar)Calendar.getInstance();
    // Gregorian change at the earliest instant makes the calendar purely Gregorian
    private static Date gregorianChange = new Date(Long.MIN_VALUE);

    @Override
    protected CalendarDate toCalendarValue(Calendar cal) {
        calendar.setGregorianChange(gregorianChange);
        int dayCount = readDayCount();

        // Month 0 with a large day lets the lenient calendar roll forward. For example, a day
        // count of 32 gives 1 February of year 1.
        calendar.set(1, 0, dayCount);

        return new CalendarDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                    calendar.get(Calendar.DAY_OF_MONTH), 0, 0, 0, 0, cal);
    }

    @Override
    protected java.sql.Date toSqlDate(Calendar cal) {
        calendar.setGregorianChange(gregorianChange);
        int dayCount = readDayCount();

        calendar.set(1, 0, dayCount);
        // The deprecated java.sql.Date constructor takes years since 1900 and a zero-based month.
        java.sql.Date result = new java.sql.Date(calendar.get(Calendar.YEAR) - 1900, // year
                                                 calendar.get(Calendar.MONTH),       // month
                                                 calendar.get(Calendar.DAY_OF_MONTH) // day
                                                 );
        // The date is shifted only when the caller gives a calendar. Otherwise it stays in the
        // default time zone.
        if (cal != null)
          return adjustToCalendar(result, cal, false);
        else
          return result;
    }
}
