/*
 * Holds a nullable timestamp column value as its fixed-layout character bytes: 19 date-time
 * characters, optionally followed by a separator and up to nine fraction digits. It converts that
 * value to and from JDBC and driver date/time objects. Values arrive through readValue or
 * readComponent from a DRDA reader, or through setData from a Timestamp, a DateTimeValue or a raw
 * byte array, and each fills the inherited data array and dataLength. The getters check isNull
 * first, then decode digits at fixed positions through parseTemporal, toTimestamp, toDate, toTime
 * or toTimestampString. writeValue sends either the raw bytes or a parsed DateTimeValue depending
 * on the column's data type, and encodeTimestamp builds the bytes whenever they are made from
 * numeric fields.
 */
package com.dalretec.jdbc.db2.data;

import com.dalretec.db2util.CharEncoder;
import com.dalretec.db2util.Db2Exception;
import com.dalretec.jdbc.db2.drda.DrdaColumnDescriptor;
import com.dalretec.jdbc.db2.drda.DrdaConstants;
import com.dalretec.jdbc.db2.drda.DrdaReader;
import com.dalretec.jdbc.db2.drda.DrdaRequest;
import com.dalretec.jdbc.db2.drda.DrdaWriter;
import com.dalretec.jdbc.db2.drda.datatypes.DrdaDataTypes;
import com.dalretec.jdbc.db2base.BaseConnection;
import com.dalretec.jdbc.db2base.BaseData;
import com.dalretec.jdbc.db2base.BaseDataValue;
import com.dalretec.jdbc.db2base.BaseDriverContext;
import com.dalretec.jdbc.db2base.BaseSession;
import com.dalretec.jdbc.db2base.DateTimeValue;

import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;

/**
 * Nullable timestamp data value, held as the character bytes of the timestamp.
 */
public class NullableDataBaseF extends BaseDataValue  implements DB2DataValue {
    private static String revision =
            "$Revision: #5 $";

    /**
     * Buffer for building the string form of the value
     */
    private char[] buffer = DrdaConstants.DEFAULT_CHARS;

    public NullableDataBaseF(BaseConnection conn)  {
        super(conn,
              153,
             32);
    }

    /**
     * Does nothing: the held bytes, the length and the null flag all stay as they are.
     */
    public void clear()
        throws SQLException {
    }


    /**
     * Builds a string such as 2008-06-11 16:19:48.559178 from the stored layout, putting fixed
     * characters in place of the separator bytes at indexes 4, 7, 10, 13 and 16, which are never
     * read.
     */
    private final String toTimestampString()
        throws SQLException
    {
        if (buffer.length < super.dataLength) {
            buffer = new char [super.dataLength];
        }

        // Each digit byte keeps only its low four bits and has 0x30 ORed in, giving the ASCII
        // digit whatever its high nibble is; for example, 0x35 becomes '5'.
        buffer[0] = (char)(super.data[0] & 0x0f | 0x30);
        buffer[1] = (char)(super.data[1] & 0x0f | 0x30);
        buffer[2] = (char)(super.data[2] & 0x0f | 0x30);
        buffer[3] = (char)(super.data[3] & 0x0f | 0x30);
        buffer[4] = '-';
        buffer[5] = (char)(super.data[5] & 0x0f | 0x30);
        buffer[6] = (char)(super.data[6] & 0x0f | 0x30);
        buffer[7] = '-';
        buffer[8] = (char)(super.data[8] & 0x0f | 0x30);
        buffer[9] = (char)(super.data[9] & 0x0f | 0x30);
        buffer[10] = ' ';
        buffer[11] = (char)(super.data[11] & 0x0f | 0x30);
        buffer[12] = (char)(super.data[12] & 0x0f | 0x30);
        buffer[13] = ':';
        buffer[14] = (char)(super.data[14] & 0x0f | 0x30);
        buffer[15] = (char)(super.data[15] & 0x0f | 0x30);
        buffer[16] = ':';
        buffer[17] = (char)(super.data[17] & 0x0f | 0x30);
        buffer[18] = (char)(super.data[18] & 0x0f | 0x30);

        // A value of 19 bytes or fewer ends after the seconds; a longer one puts '.' at index 19
        // and converts every remaining byte as a fraction digit, so a 26-byte value gives six
        // digits.
        if (super.dataLength > 19) {
            buffer[19] = '.';

            for (int pos = 20; pos < super.dataLength; pos++) {
                buffer[pos] = (char)(super.data[pos] & 0x0f | 0x30);
            }
        }

        return new String(buffer, 0, super.dataLength);
    }

    /**
     * Entry k holds 10 to the power k-1, so index 1 is 1 and index 10 is 10^9; callers in this
     * class never index entry 0.
     */
    static final int[] powersOfTen = {
        0, 1, 10, 100, 1000, 10000, 100000, 1000000, 10000000, 100000000, 1000000000
    };


    /**
     * Reads the fields from fixed positions relative to offset and steps over one byte between
     * fields, so the separator character itself is never checked; length is the full value length
     * starting at offset.
     */
    public final static DateTimeValue parseTemporal
        (
            Calendar cal,
            byte[] data,
            int offset,
            int length
         )
            throws SQLException
    {
        // 2008-06-11-16.19.48.559178000
       int year = ((data[offset++] & 0x0f) * 1000) +
                   ((data[offset++] & 0x0f) * 100) +
                   ((data[offset++] & 0x0f) * 10) +
                   (data[offset++] & 0x0f);
        offset++;
        int month = ((data[offset++] & 0x0f) * 10) + (data[offset++] & 0x0f);
        offset++;
        int day = ((data[offset++] & 0x0f) * 10) + (data[offset++] & 0x0f);
        offset++;
        int hour = ((data[offset++] & 0x0f) * 10) + (data[offset++] & 0x0f);
        offset++;
        int minute = ((data[offset++] & 0x0f) * 10) + (data[offset++] & 0x0f);
        offset++;
        int second = ((data[offset++] & 0x0f) * 10) + (data[offset++] & 0x0f);

        int nanos = 0;
        // The 19 date-time characters plus the dot before the fraction make 20, so a 26-byte value
        // has 6 fraction digits and a 19- or 20-byte value has none.
        int numFracDigits =  length - 20;

        if (numFracDigits > 0) {
            offset++;
            nanos = data[offset++] & 0x0f;

            for (int pos = 1; pos < numFracDigits; pos++) {
                nanos = nanos * 10 + (data[offset++] & 0x0f);
            }

            // Scales a short fraction up to nanoseconds by 10^(9-n); for example, six digits
            // 559178 times powersOfTen[4] = 1000 gives 559178000.
            if (numFracDigits < 9) {
                nanos *= powersOfTen[10 - numFracDigits];
            }
        }

        // Without a calendar the raw fields go into the DateTimeValue, with the month made
        // zero-based and a null calendar.
        if (cal == null) {
            return new  DateTimeValue (year, month - 1, day, hour, minute, second, nanos, null);
        }

        // Clearing first resets every calendar field, milliseconds included, so nothing from an
        // earlier use of the caller's calendar enters the result.
        cal.clear();
        cal.set(year, month-1, day, hour, minute, second);

        return new DateTimeValue(cal, nanos);

    }


    /**
     * Decodes this object's own bytes at fixed indexes, with the date and time at 0-18 and the
     * fraction starting at 20, into a java.sql.Timestamp.
     */
    private final Timestamp toTimestamp(Calendar cal)
        throws SQLException
    {
       int year = ((super.data[0] & 0x0f) * 1000) +
                   ((super.data[1] & 0x0f) * 100) +
                   ((super.data[2] & 0x0f) * 10) +
                   (super.data[3] & 0x0f);
        int month = ((super.data[5] & 0x0f) * 10) + (super.data[6] & 0x0f);
        int day = ((super.data[8] & 0x0f) * 10) + (super.data[9] & 0x0f);
        int hour = ((super.data[11] & 0x0f) * 10) + (super.data[12] & 0x0f);
        int minute = ((super.data[14] & 0x0f) * 10) + (super.data[15] & 0x0f);
        int second = ((super.data[17] & 0x0f) * 10) + (super.data[18] & 0x0f);
        int nanos = 0;
        int numFracDigits =  super.dataLength - 20;

        if (numFracDigits > 0) {
            nanos = super.data[20] & 0x0f;

            // Stops at index 28, so at most nine fraction digits are read even when dataLength is
            // larger.
            for (int pos = 21; pos < super.dataLength && pos < 29; pos++) {
                nanos = nanos * 10 + (super.data[pos] & 0x0f);
            }

            if (numFracDigits < 9) {
                nanos *= powersOfTen[10 - numFracDigits];
            }
        }

        if (cal == null) {
            // The deprecated constructor takes the year minus 1900 and a zero-based month, and
            // reads the fields in the JVM default time zone.
            return new Timestamp(year - 1900, month - 1, day, hour, minute, second, nanos);
        }

        cal.clear();
        cal.set(year, month-1, day, hour, minute, second);
        // The calendar gives milliseconds in its own zone; setNanos then replaces the whole
        // fractional second.
        final Timestamp retVal = new Timestamp(cal.getTimeInMillis());
        retVal.setNanos(nanos);
        return retVal;

    }



    /**
     * Reads only the year, month and day positions; the time part is ignored.
     */
    private final Date toDate(Calendar cal) {

       int year = ((super.data[0] & 0x0f) * 1000) +
                   ((super.data[1] & 0x0f) * 100) +
                   ((super.data[2] & 0x0f) * 10) +
                   (super.data[3] & 0x0f);
        int month = ((super.data[5] & 0x0f) * 10) + (super.data[6] & 0x0f);
        int day = ((super.data[8] & 0x0f) * 10) + (super.data[9] & 0x0f);

        if (cal == null) {
            return new Date(year - 1900, month - 1, day);
        }


        // After clear, the time fields stay at their defaults, so the Date marks midnight of that
        // day in the calendar's zone.
        cal.clear();
        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.MONTH, month-1);
        cal.set(Calendar.DATE, day);
        return new Date(cal.getTimeInMillis());
    }


    /**
     * Reads only the hour, minute and second digits at indexes 11-18; the date part is ignored.
     */
    private final Time toTime(Calendar cal) {

        int hour = ((super.data[11] & 0x0f) * 10) + (super.data[12] & 0x0f);
        int minute = ((super.data[14] & 0x0f) * 10) + (super.data[15] & 0x0f);
        int second = ((super.data[17] & 0x0f) * 10) + (super.data[18] & 0x0f);

        if (cal == null) {
            return new Time(hour, minute, second);
        }

        // With the date fields cleared, the calendar falls on its epoch date of 1 January 1970, in
        // its own zone.
        cal.clear();
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, minute);
        cal.set(Calendar.SECOND, second);
        return new Time(cal.getTimeInMillis());

    }


    /**
     * Converts the zero-based month of DateTimeValue to the 1-based month that encodeTimestamp
     * expects, and returns the byte count written, which is smaller for a shorter length.
     */
    public static final int encodeTemporal(DateTimeValue timestamp, byte[] buffer, int offset, int length) {
        return encodeTimestamp(
            timestamp.year(), timestamp.month() + 1, timestamp.day(),
            timestamp.hour(), timestamp.minute(), timestamp.second(), timestamp.nanos(), buffer, offset, length);
    }


    private final void setTimestamp(Timestamp x)
        throws SQLException
    {
        // Grows the array to 29 bytes before encoding, because the encoder is limited by the array
        // length; this lets all nine fraction digits be written.
        super.dataLength = 29;

        if (super.data.length < super.dataLength) {
            super.data = new byte[super.dataLength];
        }

		// getYear returns the year minus 1900; only years 0 to 9999 fit in four digits, and any
		// other year raises an error from the connection's exception factory.
		int year = x.getYear() + 1900;
		if (year >= 0 && year <= 9999) {
	        super.dataLength = encodeTimestamp(
    	        year, x.getMonth() + 1, x.getDate(), x.getHours(),
        	    x.getMinutes(), x.getSeconds(), x.getNanos(), super.data, 0, super.data.length);
		} else {
			 throw ((BaseDriverContext)((BaseData)this).connection.driverContext).exceptionFactory.createException(-180, (String [])null, "22007", -180);
		}
    }


    /**
     * Writes the value as ASCII bytes in the form year-month-day-hour.minute.second.fraction, for
     * example 2008-06-11-16.19.48.559178000, starting at offset, and returns the number of bytes
     * written.
     */
    private static int encodeTimestamp
        (
            int year,
            int month,
            int day,
            int hour,
            int minute,
            int second,
            int nanos,
            byte[] buf,
            int offset,
            int length
        )
    {

        // 2008-06-11-16.19.48.559178000
        int NUM_FRAC_SECOND_DIGITS = 9;
        int resultLength = 20 + NUM_FRAC_SECOND_DIGITS;

        // A length below 29 drops fraction digits from the right: a length of 26 keeps six digits
        // and returns 26, and a length of 20 writes no digits after the final separator.
        if (length < resultLength) {
            resultLength = length;
            NUM_FRAC_SECOND_DIGITS = resultLength - 20;
        }

        // ORing 0x30 into a value from 0 to 9 gives its ASCII digit; the callers keep the year
        // between 0 and 9999, so each quotient is a single digit.
        buf[offset++] = (byte ) (year / 1000 | 0x30);
        int r = year % 1000;
        buf[offset++] = (byte ) (r / 100 | 0x30);
        r = r % 100;
        buf[offset++] = (byte ) (r / 10 | 0x30);
        buf[offset++] = (byte ) (r % 10 | 0x30);
        // 0x2d is the ASCII hyphen; the 0x2e written after the hour, minute and second is the
        // period.
        buf[offset++] = (byte ) 0x2d;

        // Two-digit fields are written from the tens and ones digit tables.
        buf[offset++] = DrdaConstants.TENS_DIGITS[month];
        buf[offset++] = DrdaConstants.ONES_DIGITS[month];
        buf[offset++] = (byte ) 0x2d;
        buf[offset++] = DrdaConstants.TENS_DIGITS[day];
        buf[offset++] = DrdaConstants.ONES_DIGITS[day];
        buf[offset++] = (byte ) 0x2d;
        buf[offset++] = DrdaConstants.TENS_DIGITS[hour];
        buf[offset++] = DrdaConstants.ONES_DIGITS[hour];
        buf[offset++] = (byte ) 0x2e;
        buf[offset++] = DrdaConstants.TENS_DIGITS[minute];
        buf[offset++] = DrdaConstants.ONES_DIGITS[minute];
        buf[offset++] = (byte ) 0x2e;
        buf[offset++] = DrdaConstants.TENS_DIGITS[second];
        buf[offset++] = DrdaConstants.ONES_DIGITS[second];
        buf[offset++] = (byte ) 0x2e;

        if (NUM_FRAC_SECOND_DIGITS > 0) {
            // With n digits the factor is 10^(n-1), and r is nanos cut down to n digits: for six
            // digits the factor is 100000 and r = nanos / 1000, so 559178000 becomes 559178.
            int factor = powersOfTen[NUM_FRAC_SECOND_DIGITS];
            r = nanos / (100000000 /  factor);

            for (int pos = 0; pos < NUM_FRAC_SECOND_DIGITS; pos++) {

                // Each pass writes the digit at the factor's place, then divides the factor by
                // ten; r = 559178 with a factor of 100000 writes 5, 5, 9, 1, 7, 8.
                if (r < factor) {
                    buf[offset++] = (byte )0x30;
                } else {
                    buf[offset++] = (byte ) (r / factor | 0x30);
                    r %= factor;
                }

                factor /= 10;
            }
        }

        return resultLength;
    }



    /* getXXX methods, valid only when current type is of the type XXX */

    /**
     * Get the date/time value of this data value.
     *
     * @param column the column number (not used)
     * @return the date/time value, or null if the value is null
     * @exception SQLException Thrown on error
     */
    @Override
    public DateTimeValue getDateTime(int column, BaseSession session)
        throws SQLException
    {
        // Decodes the stored bytes again on every call, with no calendar.
        if (((BaseData)this).isNull) {
            return null;
        }

        return parseTemporal(null, super.data, 0, super.dataLength);
    }

    @Override
    public DateTimeValue getDateTime(int column, Calendar cal, BaseSession session)
        throws SQLException
    {
        if (((BaseData)this).isNull) {
            return null;
        }

        // With a calendar, parseTemporal clears and refills that calendar and builds the result
        // from it.
        return parseTemporal(cal, super.data, 0, super.dataLength);
    }

    /**
     * Get this value as a timestamp.
     *
     * @return The timestamp value of this data value
     * @exception SQLException Thrown on error
     */
    @Override
    public Timestamp getTimestamp(BaseSession session)
        throws SQLException
    {
        if (((BaseData)this).isNull) {
            return null;
        }

        // No calendar, so the fields are read in the JVM default time zone.
        return toTimestamp(null);
    }
    @Override
    public Timestamp getTimestamp(Calendar cal, BaseSession session)
        throws SQLException
    {
        if (((BaseData)this).isNull) {
            return null;
        }

        return toTimestamp(cal);
    }


    @Override
    public Date getDate(int column, BaseSession session)
        throws SQLException
    {
        if (((BaseData)this).isNull) {
            return null;
        }
        return toDate(null);
    }
    @Override
    public Date getDate(int column, Calendar cal, BaseSession session)
        throws SQLException
    {
        if (((BaseData)this).isNull) {
            return null;
        }
        return toDate(cal);
    }

    @Override
    public Time getTime(int column, BaseSession session)
        throws SQLException
    {
        if (((BaseData)this).isNull) {
            return null;
        }
        return toTime(null);
    }
    @Override
    public Time getTime(int column, Calendar cal, BaseSession session)
        throws SQLException
    {
        if (((BaseData)this).isNull) {
            return null;
        }
        return toTime(cal);
    }


    @Override
    public Object getObject()
        throws SQLException
    {
        if (((BaseData)this).isNull) {
            return null;
        }

        return parseTemporal(null, super.data, 0, super.dataLength);
    }

    @Override
    public final String getString(int scale, BaseSession session)
        throws SQLException
    {
        if (((BaseData)this).isNull) {
            return null;
        }

        // Returns the form with a space and colons from toTimestampString, not the stored
        // separators.
        return toTimestampString();
    }

    @Override
    public byte[] getBytes(int length, CharEncoder encoding, BaseSession session)
        throws SQLException
    {
        if (((BaseData)this).isNull) {
            return null;
        }

        // If the desired length is -1, that indicates that the caller wants
        // all of the data.
        int resultLength = length != -1 && length < super.dataLength ? length : super.dataLength;

        // For example, a length of 10 on a 26-byte value returns just the date bytes, and a length
        // above dataLength is cut back to dataLength.
        byte[] result = new byte[resultLength];
        System.arraycopy(super.data, 0, result, 0, resultLength);
        return result;

    }


    /* Set methods */
    @Override
    public final void setData(int column, Object o)
        throws SQLException {

        // matchesType accepts only this value's typeId or 13.
        if (!matchesType(column)) {
            throw new SQLException(
                "It is a development-time error to specify this type to 'setData' on this BaseData object.",
                "HY000");
        }

        hasCachedObject = false;
        cachedObject = null;

        int bLen = 0;

        // Null only sets the flag; data and dataLength keep the previous bytes.
        if (o == null) {
            ((BaseData)this).isNull = true;
            return;
        } else {
            ((BaseData)this).isNull = false;
        }

        if (o instanceof Timestamp) {
            setTimestamp((Timestamp)o);
            return;
        } else if (o instanceof DateTimeValue) {
            DateTimeValue dateTime = (DateTimeValue) o;

            int year = dateTime.year();

            // Applies the same 0 to 9999 year rule as setTimestamp.
            if (year < 0  || year  > 9999) {
                 throw ((BaseDriverContext)((BaseData)this).connection.driverContext).exceptionFactory.createException(-180, (String [])null, "22007", -180);
            }

            // Here the array is not grown first, so the encoder keeps only as many fraction digits
            // as the current array length allows.
            super.dataLength = encodeTimestamp(
                year, dateTime.month() + 1, dateTime.day(), dateTime.hour(),
                dateTime.minute(), dateTime.second(), dateTime.nanos(), super.data, 0, super.data.length);
        } else {
            // Any other object is treated as raw value bytes and copied in; the array grows when
            // it is too small and never shrinks.
            byte [] data = (byte[]) o;
            bLen = data.length;

            if (bLen > super.data.length) {
                super.data = new byte[bLen];
            }

            System.arraycopy(data, 0, super.data, 0, bLen);
            super.dataLength = bLen;
        }
    }

    /**
     * Copies this value into a new instance.
     *
     * @return a copy of this value
     * @exception SQLException Thrown on error
     */
    @Override
    public final BaseData cloneValue()
        throws SQLException
    {
        // The copy gets an array of the same capacity, and only dataLength bytes are copied into
        // it; a null value's copy keeps the array that its constructor set up.
        NullableDataBaseF cl = new NullableDataBaseF (
            ((BaseData)this).connection);

        // Clone the various fields
        cl.isNull = ((BaseData)this).isNull;

        if (!cl.isNull) {
            cl.data = new byte[super.data.length];
            System.arraycopy(super.data, 0, cl.data, 0, super.dataLength);
            cl.dataLength = super.dataLength;
        }

        return cl;
    }

    /**
     * Reads the value bytes from the reader.
     */
    public void readValue(
        DrdaRequest request, 
        DrdaReader reader, 
        DrdaColumnDescriptor columnDescriptor)
        throws SQLException, Db2Exception
    {
        // Fills the existing array from offset 0, asking the reader for up to the descriptor's
        // length; dataLength becomes the count the reader returns.
        super.dataLength = reader.readBytes(super.data, 0, columnDescriptor.length);
    }


    /**
     * Reads the value through the data type of the passed in DrdaColumnDescriptor
     * and hands it on to the descriptor's value holder.
     */
    public void readComponent(
        DrdaRequest request, 
        DrdaReader reader, 
        DrdaColumnDescriptor columnDescriptor)
        throws SQLException, Db2Exception
    {
        // For a data type whose sqlType is 37 the bytes are kept as read; any other type is read
        // as a DateTimeValue and stored again through setData.
        if (37 == ((DrdaDataTypes)columnDescriptor.dataType).sqlType) {

            super.dataLength = columnDescriptor.dataType.readBytes(reader,
                            columnDescriptor,
                            super.data, 0,
                            columnDescriptor.length);


            // The holder is given the value only when it holds a different object; a copy cut to
            // dataLength is made when the array has spare room, and otherwise the array itself is
            // passed.
            if (columnDescriptor.valueHolder.getData() != this) {
                byte [] resultBytes = super.data;

                if (super.data.length != super.dataLength) {
                    resultBytes = new byte [super.dataLength];
                    System.arraycopy(super.data, 0, resultBytes, 0, super.dataLength);
                }

                columnDescriptor.valueHolder.setBytes(resultBytes, ((BaseData)this).typeId);
            }
        } else {
            DateTimeValue data =  columnDescriptor.dataType.readDateTime(reader, columnDescriptor);
            // Passing this value's own typeId satisfies matchesType, and a null DateTimeValue
            // marks this value null.
            setData(((BaseData)this).typeId, data);


            if (columnDescriptor.valueHolder.getData() != this) {
                columnDescriptor.valueHolder.setDateTime(data);
            }

        }
    }

    /**
     * Writes the value to the client, unless it is null.
     *
     * @exception SQLException Thrown on error
     */
    public final void writeValue(
        DrdaRequest request, 
        DrdaWriter writer,
        DrdaColumnDescriptor columnDescriptor)
        throws SQLException, Db2Exception
    {
        // When this call returns true, nothing more is written for the value.
        if (DrdaDataTypes.writeBoolean(writer, ((BaseData)this).isNull)) {
            return;
        }
    
        // The types with sqlType 36 or 37 get the raw bytes; every other type gets the value
        // parsed without a calendar and written as a DateTimeValue.
        if (37 != ((DrdaDataTypes)columnDescriptor.dataType).sqlType
           && 36 != ((DrdaDataTypes)columnDescriptor.dataType).sqlType)
        {
            columnDescriptor.dataType.writeDateTime(
                request,
                writer, 
                columnDescriptor,
                parseTemporal(null, super.data, 0, super.dataLength));

        } else {
            columnDescriptor.dataType.writeBytes(request,
                     writer, 
                   columnDescriptor, super.data, 0, super.dataLength);
        }
    }
   
    /**
     * Get the length of the value.
     *
     * @exception SQLException Thrown on error
     */
    public final int getLength()
        throws SQLException
    {
        return super.dataLength;
    }


    /**
     * Get the length of the value.
     *
     * @exception SQLException Thrown on error
     */
    public final int getLength(CharEncoder encoding)
        throws SQLException
    {
        // The encoding does not affect the result; the same dataLength is returned.
        return super.dataLength;
    }


    /**
     * Always false for this type.
     */
    public final boolean usesCollation()
    {
        return false;
    }


    /**
	 * Rejects setting this value to null through this path.
	 */
	public void setToNull(boolean setNullFlags) throws SQLException
	{
        // Throws only when setNullFlags is true; when it is false, the call leaves the value
        // unchanged.
        if ( setNullFlags )
        {
			throw DrdaDataTypes.unsupportedConversionError(this.getClass().toString(), "null");
		}
	}

    /**
     * Can this value be set from the passed-in type?
     *
     * @param type a column or parameter type
     *
     * @return true if the type is this value's type or 13
     */
    @Override
    public final boolean matchesType(int type) {
        return (type == ((BaseData)this).typeId ||
                type == 13);
    }

}
