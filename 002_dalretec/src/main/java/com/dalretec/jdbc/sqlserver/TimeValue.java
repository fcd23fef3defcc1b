/*
 * Decodes a time(n) column as the row reader's listener. onToken reads the length byte and passes
 * a non-zero length to onTokenAt, which copies the raw bytes into the inherited data buffer.
 * getValue later turns those bytes into a java.sql.Time or a Timestamp through toCalendarDate.
 * onEnd skips a value without keeping it.
 */
package com.dalretec.jdbc.sqlserver;

import com.dalretec.jdbc.mysqlbase.BaseConnection;
import com.dalretec.jdbc.sqlserver.tds.TdsMessage;
import com.dalretec.jdbc.sqlserverbase.BaseScaledDateTimeValue;
import com.dalretec.jdbc.sqlserverbase.CalendarDate;
import com.dalretec.mysqlutil.LocalizedException;

import java.sql.SQLException;
import java.util.Calendar;

/**
 * time(n): the time of day in 3 to 5 little-endian bytes of units of 10^-scale seconds, after a
 * length byte (0 for NULL). Code 160 gives it as a java.sql.Time, 161 as a timestamp on 1900-01-01.
 */
public class TimeValue extends BaseScaledDateTimeValue implements PacketListener
{
    private static String footprint = "$Revision:   1.0.0.0  $";

    public TimeValue(BaseConnection connection, int code, int scale)
    {
        super(connection, code, scale, 5);
    }

    public void onToken(TdsMessage message) throws SQLException
    {
        try {
            int len = message.session.readUnsignedByte();
            // isNull is settled before any body byte is read, so a zero length never reaches
            // onTokenAt and leaves data and length as they were.
            isNull = len == 0;
            if (len != 0)
                onTokenAt(message, len);
        } catch (LocalizedException e) {
            throw connection.getExceptions().createException(e);
        }
    }

    public void onEnd(TdsMessage message) throws SQLException
    {
        try {
            message.session.skipBytes(message.session.readUnsignedByte());
        } catch (LocalizedException e) {
            throw connection.getExceptions().createException(e);
        }
    }

    public void onTokenAt(TdsMessage message, int len) throws SQLException
    {
        try {
            message.session.readBytes(data, 0, len);
            length = len;
            isNull = false;
        } catch (LocalizedException e) {
            throw connection.getExceptions().createException(e);
        }
    }

    protected CalendarDate toCalendarDate(Calendar calendar) throws SQLException
    {
        long units = 0;
        // The bytes are little-endian, so the loop starts at the last one: for hex 10 27 00, units
        // goes 0, then 39, then 39*256+16 = 10000.
        for (int i = length - 1; i >= 0; i--)
            units = units * 256 + (data[i] & 0xFF);
        // The quotient is whole seconds since midnight and the remainder is the fraction, scaled
        // to nanoseconds; hours and minutes stay 0, so seconds carries the whole time.
        int seconds = (int) (units / TIME_DIVISORS[scale]);
        int nanos = (int) (units % TIME_DIVISORS[scale]) * TIME_MULTIPLIERS[scale];
        return new CalendarDate(1900, 0, 1, 0, 0, seconds, nanos, calendar);
    }

    public Object getValue() throws SQLException
    {
        if (isNull())
            return null;
        return type == 160 ? toCalendarDate(null).toTime() : toCalendarDate(null).toTimestamp();
    }
}
