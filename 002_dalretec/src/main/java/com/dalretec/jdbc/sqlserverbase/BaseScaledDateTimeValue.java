package com.dalretec.jdbc.sqlserverbase;

import com.dalretec.jdbc.mysqlbase.BaseConnection;
import com.dalretec.jdbc.mysqlbase.MessageHolder;

import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;

/**
 * A date/time value kept as its wire bytes (the first length bytes of data); the subclass turns them
 * into a CalendarDate. scale is the number of fraction digits of the seconds.
 */
public abstract class BaseScaledDateTimeValue extends BaseData
{
    private static String footprint = "$Revision:   1.0.0.0  $";

    /** Time units per second at each scale, 10 to the power scale. */
    protected static final int[] TIME_DIVISORS =
        {1, 10, 100, 1000, 10000, 100000, 1000000, 10000000};
    /** Nanoseconds per time unit at each scale. */
    protected static final int[] TIME_MULTIPLIERS =
        {1000000000, 100000000, 10000000, 1000000, 100000, 10000, 1000, 100};

    public byte[] data;
    public int length;
    /**
     * Indexes TIME_DIVISORS and TIME_MULTIPLIERS, so 0 to 7. Example: scale 3 gives 1000 units per
     * second of 1,000,000 ns each; divisor times multiplier is always 10^9.
     */
    public final int scale;

    protected BaseScaledDateTimeValue(BaseConnection connection, int type, int scale, int maxLength)
    {
        super(connection, type);
        this.scale = scale;
        this.data = new byte[maxLength];
        // length starts at maxLength, the whole buffer; only the first length bytes are decoded.
        this.length = maxLength;
    }

    /** The decoded value; calendar (may be null) names the time zone it is read in. */
    protected abstract CalendarDate toCalendarDate(Calendar calendar) throws SQLException;

    public String getString() throws SQLException
    {
        // Read without a calendar; the text has exactly scale fraction digits.
        return isNull() ? null : toCalendarDate(null).format(scale);
    }

    public Object getValue() throws SQLException
    {
        // The cast picks the MessageHolder overload, so getValue is always a Timestamp.
        return getTimestamp((MessageHolder) null);
    }

    public CalendarDate getTimestampCalendar(int column, Calendar calendar, MessageHolder exceptions) throws SQLException
    {
        // column is not used here; calendar goes to the subclass so the value is read in its zone.
        return isNull() ? null : toCalendarDate(calendar);
    }

    public Timestamp getTimestamp(MessageHolder exceptions) throws SQLException
    {
        return isNull() ? null : toCalendarDate(null).toTimestamp();
    }

    public Date getDateCalendar(int column, Calendar calendar, MessageHolder exceptions) throws SQLException
    {
        return isNull() ? null : toCalendarDate(calendar).toDate();
    }

    public Time getTimeCalendar(int column, Calendar calendar, MessageHolder exceptions) throws SQLException
    {
        return isNull() ? null : toCalendarDate(calendar).toTime();
    }
}
