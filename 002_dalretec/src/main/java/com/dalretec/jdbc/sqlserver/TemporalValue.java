/*
 * Holds a date/time column as raw TDS bytes and builds strings or CalendarDate objects from them
 * when asked. The on* methods fill or skip data using a one-byte length prefix, with zero meaning
 * null. decodeTime splits the bytes into a time count, a three-byte day count and a two-byte
 * signed offset, and toCalendarDate converts these through a per-object proleptic Gregorian
 * calendar. Only type code 0xa7 sets hasOffset, which makes getString and getValue use the
 * CalendarDate directly; every other type goes through formatValue, which shifts the time by any
 * nonzero offset before printing it.
 */
package com.dalretec.jdbc.sqlserver;

import com.dalretec.jdbc.sqlserver.tds.TdsMessage;
import com.dalretec.jdbc.mysqlbase.BaseConnection;
import com.dalretec.jdbc.sqlserverbase.BaseScaledDateTimeValue;
import com.dalretec.jdbc.sqlserverbase.CalendarDate;
import com.dalretec.jdbc.mysqlbase.MessageHolder;
import com.dalretec.jdbc.sqlserverbase.BaseData;
import com.dalretec.mysqlutil.LocalizedException;
import com.dalretec.sqlserverutil.NumberFormatter;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * Holds a date/time value as raw bytes in data. decodeTime turns those bytes into dayCount,
 * millis, nanos and offsetMinutes again on every read.
 */
public class TemporalValue extends BaseScaledDateTimeValue
    implements PacketListener
{
    public TemporalValue(BaseConnection conn, int tdsType, int scale, int maxlen) {
        super(conn, tdsType, scale, maxlen);
        hasOffset = tdsType == 0xa7;
    }

    public void onToken(TdsMessage msg) throws SQLException {
        try {
            TdsSession session = msg.session;

            short length = session.readUnsignedByte();

            if (length == 0) {
                isNull = true;
            } else {
                // The length is checked before reading, so an oversized length throws instead of
                // overrunning data. On failure, length and isNull stay unchanged.
                checkLength(length);
                session.readBytes(data, 0, length);
                this.length = length;
                isNull = false;
            }
        } catch (LocalizedException de) {
            MessageHolder ex = connection.getExceptions();
            throw ex.createException(de);
        }
    }

    public void onEnd(TdsMessage msg) throws SQLException {
        try {
            TdsSession session = msg.session;

            short length = session.readUnsignedByte();

            if (length != 0) {
                session.skipBytes(length);
            }
        } catch (LocalizedException de) {
            MessageHolder ex = connection.getExceptions();
            throw ex.createException(de);
        }
    }

    public void onTokenAt(TdsMessage msg, int length) throws SQLException {
        try {
            checkLength(length);
            msg.session.readBytes(data, 0, length);
            this.length = length;
            isNull = false;
        } catch (LocalizedException de) {
            MessageHolder ex = connection.getExceptions();
            throw ex.createException(de);
        }
    }

    private void checkLength(int length) throws SQLException {
        if (length < 0 || length > data.length) {
            throw new SQLException("Value length " + length +
                                   " exceeds buffer size " + data.length + ".",
                                   "HY000");
        }
    }

    @Override
    public BaseData duplicate() throws SQLException {
        // The copy gets a fresh data array of the same size but receives only the first length
        // bytes, and its hasOffset is recomputed from type.
        TemporalValue dup = new TemporalValue(connection, type, scale, data.length);

        if (isNull) {
            dup.isNull = true;
        } else {
            dup.isNull = false;
            dup.length = length;
            System.arraycopy(data, 0, dup.data, 0, length);
        }

        return dup;
    }

    @Override
    public String getString() throws SQLException {
        if (isNull) {
            return null;
        }

        String str;

        if (hasOffset) {
            str = toCalendarDate(null).toString();
        } else {
            str = formatValue();
        }

        return str;

    }

    @Override
    public String getString(int dataLimit, MessageHolder ex) throws SQLException {
        if (isNull) {
            return null;
        }

        try {
            String str;

            if (hasOffset) {
                str = toCalendarDate(null).toString();
            } else {
                str = formatValue();
            }
            
            // A dataLimit of -1 means there is no limit; otherwise a longer string is cut, so a
            // 27-character value with limit 10 keeps only its first 10 characters.
            if (dataLimit == -1 || str.length() <= dataLimit) {
                return str;
            }

            return str.substring(0, dataLimit);

        } catch (Exception e) {
            // SQLExceptions raised while decoding pass through unchanged, while any other
            // exception is replaced by message 6024 from the holder, which is created without the
            // original exception.
            if (e instanceof SQLException) {
                throw (SQLException)e;
            }
            throw ex.createException(6024);
        }
    }

    @Override
    public Object getValue() throws SQLException {
        Object retval;

        if (isNull) {
            retval = null;
        } else {
            if (hasOffset) {
                retval = toCalendarDate(null);
            } else {
                retval = formatValue();
            }
        }

        return retval;
    }

    @Override
    protected CalendarDate toCalendarDate(Calendar tz) throws SQLException {
        decodeTime();

        // set cutoff date as Long.MIN_VALUE to force Gregorian calendar
        // always.
        calendar.setGregorianChange(TemporalValue.epoch);
        // This sets year 1, January, with dayCount as the day of the month and the value in millis
        // as the seconds field. The default lenient calendar rolls any overflow forward, so
        // dayCount 32 lands on 1 February of year 1 and 3661 seconds becomes 01:01:01.
        calendar.set(1, 0, dayCount, 0, 0, millis);

        return new CalendarDate(calendar.get(Calendar.YEAR),
            calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH),
            calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE),
            calendar.get(Calendar.SECOND), nanos, tz);
    }

    final void decodeTime() {
        // extract the time.
        long t = 0;
        // The time bytes run from index 0 to length-6 with the least significant byte first, so
        // the loop starts at the highest index. For a length of 10, the time uses bytes 0 to 4,
        // the day count uses bytes 5 to 7 and the offset uses bytes 8 and 9.
        for (int i = length - 6; i >= 0; i--) {
            t = ((t * 256) + (data[i] & 0xFF));
        }
        // The scale selects a divisor and a multiplier: the quotient becomes millis, and the
        // remainder times the multiplier becomes nanos.
        int divisor = TIME_DIVISORS[scale];
        millis = (int)(t / divisor);
        nanos = (int)(t % divisor) * TIME_MULTIPLIERS[scale];

        // Extract the date.
        int offset = length - 5;
        dayCount = 0;
        for (int i = 2; i >= 0; i--) {
            dayCount = (dayCount << 8) + (data[i + offset] & 0xFF);
        }
        // Adding one maps a stored count of 0 to day 1, which toCalendarDate treats as 1 January
        // of year 1.
        dayCount++;

        // extract the time zone offset.
        offsetMinutes = (data[length - 1] << 8) + (data[length - 2] & 0xFF);
    }

    final String formatValue() throws SQLException {
        CalendarDate date = toCalendarDate(null);
        String format = null;
        // A zero offset prints CalendarDate.toString, while any other offset builds the text by
        // hand in GMT.
        if (offsetMinutes != 0) {
            Calendar gmtCal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
            gmtCal.set(date.year(), date.month(), date.day(), date.hour(), date.minute(), date.second());
            // Adding the offset to the decoded fields gives the clock time that is printed, so
            // 10:00 with an offset of 120 prints as 12:00 +02:00.
            gmtCal.add(Calendar.MINUTE, offsetMinutes);

            // powersOfTen[scale] is 10 to the power of (9 minus scale), so dividing nanos by it
            // keeps scale digits; for example, scale 3 turns 123000000 into 123. The scale must
            // lie between 0 and 9 or the lookup fails.
            final int frac_scale = powersOfTen[scale];
            int fractionalSeconds = date.nanos();
            if (fractionalSeconds != 0) {
                fractionalSeconds /= frac_scale;
            }

            char sign = ' ';
            if (offsetMinutes < 0) {
                sign = '-';
            } else if (offsetMinutes >= 0) {
                sign = '+';
            }

            // writeDigits method will return one index past
            // the last char digit it wrote.
            char[] buf = new char[27 + scale];
            // The text is written as year-month-day hour:minute:second.fraction, then a space, the
            // sign and the hours and minutes of the absolute offset, each field at the width
            // passed to writeDigits.
            int idx = 0;

            // year
            idx = NumberFormatter.writeDigits(buf, idx,
                gmtCal.get(Calendar.YEAR), 4);
            buf[idx++] = '-';

            // month
            idx = NumberFormatter.writeDigits(buf, idx,
                gmtCal.get(Calendar.MONTH) + 1, 2);
            buf[idx++] = '-';

            // day
            idx = NumberFormatter.writeDigits(buf, idx,
                gmtCal.get(Calendar.DAY_OF_MONTH), 2);
            buf[idx++] = ' ';

            // hour
            idx = NumberFormatter.writeDigits(buf, idx,
                 gmtCal.get(Calendar.HOUR_OF_DAY), 2);
            buf[idx++] = ':';

            // minute
            idx = NumberFormatter.writeDigits(buf, idx,
                gmtCal.get(Calendar.MINUTE), 2);
            buf[idx++] = ':';

            // second
            idx = NumberFormatter.writeDigits(buf, idx,
                gmtCal.get(Calendar.SECOND), 2);
            buf[idx++] = '.';

            // fractional seconds
            idx = NumberFormatter.writeDigits(buf, idx,
                fractionalSeconds, scale);

            buf[idx++] = ' ';
            buf[idx++] = sign;

            // offset hour
            idx = NumberFormatter.writeDigits(buf, idx,
                (Math.abs(offsetMinutes) / 60), 2);
            buf[idx++] = ':';

            // offset minute
            NumberFormatter.writeDigits(buf, idx,
                (Math.abs(offsetMinutes) % 60), 2);

            format = new String(buf);
        } else {
            format = date.toString();
        }
        return format;
    }

    /**
     * One calendar per object is reused by every toCalendarDate call, and its fields are
     * overwritten each time.
     */
    private GregorianCalendar calendar = (GregorianCalendar)
                                         Calendar.getInstance();

    private static Date epoch = new Date(Long.MIN_VALUE);

    private final boolean hasOffset;

    private static final int[] powersOfTen =
        {1000000000, 100000000, 10000000, 1000000, 100000, 10000, 1000, 100, 10, 1};

    int dayCount;
    int millis;
    int nanos;
    /**
     * decodeTime fills this from the last two bytes, low byte first; the high byte keeps its sign,
     * so the bytes 0x88 then 0xFF give -120.
     */
    int offsetMinutes;
}
