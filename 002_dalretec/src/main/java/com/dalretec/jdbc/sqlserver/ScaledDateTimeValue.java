/*
 * Reads a date-time column whose fraction has a variable scale, then decodes it into calendar
 * fields and text. onToken reads a one-byte length and that many bytes, where zero means NULL.
 * onTokenAt reads a length the caller supplies, and onEnd skips the value. decodeTime splits the
 * buffer into the seconds, nanos and days fields, and toCalendarDate normalises them through the
 * instance's GregorianCalendar for both getString methods.
 */
package com.dalretec.jdbc.sqlserver;

import com.dalretec.jdbc.sqlserver.tds.TdsMessage;
import com.dalretec.jdbc.sqlserverbase.BaseData;
import com.dalretec.jdbc.mysqlbase.BaseConnection;
import com.dalretec.jdbc.sqlserverbase.BaseScaledDateTimeValue;
import com.dalretec.jdbc.sqlserverbase.CalendarDate;
import com.dalretec.jdbc.mysqlbase.MessageHolder;
import com.dalretec.mysqlutil.LocalizedException;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class ScaledDateTimeValue extends BaseScaledDateTimeValue implements PacketListener {

    public ScaledDateTimeValue(BaseConnection connection, int scale, int length) {
        super(connection, 166, scale, length);
    }

    public void onToken(TdsMessage tdsMessage) throws SQLException {
        try {
            TdsSession input = tdsMessage.session;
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

    @Override
    public BaseData duplicate() throws SQLException {
        // Passing data.length gives the copy a buffer the same size as this one.
        ScaledDateTimeValue v = new ScaledDateTimeValue(connection, scale, data.length);
        if (isNull)
            v.isNull = true;
        else {
            v.isNull = false;
            v.length = length;
            System.arraycopy(data, 0, v.data, 0, length);
        }
        return v;
    }

    @Override
    public String getString(int columnSize, MessageHolder exceptionFactory) throws SQLException {
        if (isNull)
            return null;
        try {
            String s = toCalendarDate(null).format(scale);

            // A columnSize of -1 means no limit, and any other value cuts the text to that many
            // characters.
            if (columnSize != -1 && s.length() > columnSize)
                s = s.substring(0, columnSize);
            return s;
        }
        catch (Exception e) {
            // An SQLException passes through unchanged, and any other failure is reported through
            // the caller's exception factory.
            if (e instanceof SQLException)
                throw (SQLException)e;
            else
                throw (exceptionFactory.createException(6024));
        }
    }

    @Override
    public String getString() throws SQLException {
        if (isNull)
            return null;
        return toCalendarDate(null).toString();
    }

    private GregorianCalendar calendar = (GregorianCalendar)Calendar.getInstance();
    // Gregorian change at the earliest instant makes the calendar purely Gregorian
    private static Date gregorianChange = new Date(Long.MIN_VALUE);

    // fields to hold parsed information

    int seconds;
    int nanos;
    int days;

    final void decodeTime() {
        long l = 0;

        // The time fills every byte except the last three. With length 8, bytes 4 down to 0 are
        // folded, and byte 4 is the most significant.
        for (int i = length - 4; i >= 0; --i) {
            l = l * 256 + (data[i] & 255);
        }

        // Split the time into seconds and the scaled fractional part
        int divisor = TIME_DIVISORS[scale];
        // Integer division gives whole seconds. The remainder is the fraction in units of the
        // scale, and multiplying it by TIME_MULTIPLIERS[scale] turns it into nanoseconds.
        seconds = (int)(l / divisor);
        l %= divisor;
        nanos = ((int)l) * TIME_MULTIPLIERS[scale];

        // Compute the number of days since 1 JAN 0001.
        int off = length - 3;
        days = 0;
        for (int i = 2; i >= 0; --i) {
            days = days * 256 + (data[i + off] & 255);
        }
        // One is added because calendar days of the month start at 1, so a raw count of zero means
        // 1 January 0001.
        days += 1;
    }

    @Override
    protected CalendarDate toCalendarDate(Calendar cal) throws SQLException {
        decodeTime();

        calendar.setGregorianChange(gregorianChange);
        // Lenient normalisation rolls the seconds into hours and minutes, so 3661 seconds read
        // back as 01:01:01, and a day of the month of 32 becomes 1 February 0001.
        calendar.set(1, 0, days, 0, 0, seconds);

        return new CalendarDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                    calendar.get(Calendar.DAY_OF_MONTH),
                    calendar.get(Calendar.HOUR_OF_DAY),
                    calendar.get(Calendar.MINUTE),
                    calendar.get(Calendar.SECOND),
                    nanos, cal);
    }
}
