/*
 * Stores a date-time value as character bytes laid out as YYYY-MM-DD-hh.mm.ss, then an optional
 * fraction of up to nine digits, then a zone part. It converts between that text and Calendar,
 * DateTimeValue, Date, Time and String. parseCalendar reads the fields at fixed positions, scans
 * for the zone marker to size the fraction, and shifts the Calendar from its own zone offset to
 * the parsed one; writeDateTime produces the same layout from numeric fields. Setters fill data
 * and length, and getters parse them again on each call. The DRDA read and write methods move
 * either raw bytes or a DateTimeValue, depending on the column's type.
 */
package com.dalretec.jdbc.db2.data;

import com.dalretec.db2util.CharEncoder;
import com.dalretec.jdbc.db2.DB2ImplConnection;
import com.dalretec.jdbc.db2.drda.DrdaColumnDescriptor;
import com.dalretec.jdbc.db2.drda.DrdaReader;
import com.dalretec.jdbc.db2.drda.DrdaRequest;
import com.dalretec.jdbc.db2.drda.DrdaWriter;
import com.dalretec.jdbc.db2base.BaseConnection;
import com.dalretec.jdbc.db2base.BaseData;
import com.dalretec.jdbc.db2base.BaseDriverContext;
import com.dalretec.jdbc.db2base.ColumnContext;
import com.dalretec.jdbc.db2base.DateTimeValue;

import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;

public class NullableDataBaseG extends com.dalretec.jdbc.db2base.BaseDataValue implements DB2DataValue {

    static private String revisionTag = "$Revision: #4 $";

    private com.dalretec.jdbc.db2.drda.DrdaConfig drdaFactory;  // supplies the character converters

    private char[] charBuffer = com.dalretec.jdbc.db2.drda.DrdaConstants.DEFAULT_CHARS;

    /**
     * Index i holds 10 to the power i-1 and index 0 holds 0. parseCalendar uses it to scale a
     * short fraction up to nanoseconds, and writeDateTime uses it to cut nanoseconds down to the
     * digits that fit.
     */
    static final int[] POWERS_OF_TEN
        = { 0, 1, 10, 100, 1000, 10000, 100000, 1000000, 10000000, 100000000, 1000000000 };

    /**
     * Created in the JVM default time zone. toDate and toTime parse into it when no Calendar is
     * given, and the setters take the zone offset they write from it.
     */
    private Calendar calendar = Calendar.getInstance();
    
    private int[] fractionHolder = new int[1];  // used to return fractional seconds

    public NullableDataBaseG(BaseConnection c)
    {
        super(c, 154, 255);
        this.drdaFactory = ((DB2ImplConnection) c.driverContext).drdaConfig;
        // Fixed at construction, useCalendarGet decides whether getObject returns a DateTimeValue
        // or a String.
        useCalendarGet = drdaFactory.settings.useCalendarGet;
    }
    private boolean useCalendarGet;


    public void flush() throws SQLException {
        // no data stream
    }

    private final String toStringValue() throws SQLException
    {
        try
        {
            // charBuffer grows to data's capacity and is reused; decoding fills only the first
            // length chars.
            if ( charBuffer.length < data.length ) { charBuffer = new char[ data.length ]; }// end if

            // Masking off the low four bits leaves -16 exactly when the signed byte lies in
            // -16..-1; for example 0xF2 is -14, and -14 & ~0x0f is -16.
            if ( (data[ 0 ] & ~0x0f) == -16 )
            { // the first byte is in the 0xF0-0xFF range
                drdaFactory.ccsidConverter.decode( data, 0, length, charBuffer, 0 );
            }
            else
            { // otherwise use the fallback converter
                drdaFactory.fallbackConverter.decode( data, 0, length, charBuffer, 0 );
            }
            // Indexes 10, 13 and 16 hold the separators between day and hour, hour and minute, and
            // minute and second. Overwriting them turns the stored YYYY-MM-DD-hh.mm.ss into
            // YYYY-MM-DD hh:mm:ss, so charBuffer must be at least 17 chars long.
            charBuffer[10] = ' ';
            charBuffer[13] = ':';
            charBuffer[16] = ':';

            return new String(charBuffer, 0, length);
        }
        catch (com.dalretec.db2util.Db2Exception dbe)
        {
            throw ((BaseDriverContext)connection.driverContext).sqlErrors.toSQLException(dbe);
        }
    }


    /**
     * Parses dataValue[offset..offset+length) into cal, or into a new Calendar when cal is null,
     * and returns that Calendar set to whole seconds. The fraction, in nanoseconds, is stored in
     * fractionHolder[0]. Each digit is the low four bits of its byte, which gives the digit value
     * for ASCII 0x30-0x39 as well as for bytes 0xF0-0xF9.
     */
    public static Calendar parseCalendar( byte[] dataValue, int offset, int length, Calendar cal, int[] fractionHolder )
        throws SQLException
    {
        int fractionInt = 0;

        // The fields sit at fixed positions: year 0-3, month 5-6, day 8-9, hour 11-12, minute
        // 14-15 and second 17-18. The separator after each of the first five fields is skipped
        // without being checked.
        int currentPosition = offset + 0;
        int year  =
            (dataValue[currentPosition ++] & 0x0f) * 1000 +
            (dataValue[currentPosition ++] & 0x0f) * 100 +
            (dataValue[currentPosition ++] & 0x0f) * 10 +
            (dataValue[currentPosition ++] & 0x0f);

        currentPosition ++; // skip -

        int month = (dataValue[currentPosition ++] & 0x0f) * 10 + (dataValue[currentPosition ++] & 0x0f);

        currentPosition ++; // skip -

        int day = (dataValue[currentPosition ++] & 0x0f) * 10 + (dataValue[currentPosition ++] & 0x0f);

        currentPosition ++; // skip -

        int hour = (dataValue[currentPosition ++] & 0x0f) * 10 + (dataValue[currentPosition ++] & 0x0f);

        currentPosition ++; // skip .

        int minute = (dataValue[currentPosition ++] & 0x0f) * 10 + (dataValue[currentPosition ++] & 0x0f);

        currentPosition ++; // skip .

        int second = (dataValue[currentPosition ++] & 0x0f) * 10 + (dataValue[currentPosition ++] & 0x0f);

        int secondEnd = 19;  // where the part of the datestamp storing seconds ends

        // find the time zone marker, counted from the start of the value
        int offsetPosition = secondEnd;

        // The scan starts at index 19, right after the seconds, and stops at a space, '+', '-' or
        // at length. With no fraction it stops at 19 at once; otherwise offsetPosition - 20 is the
        // number of fraction digits after the dot at 19.
        while ( ( offsetPosition < length ) && ( dataValue[ offset + offsetPosition ] != ' ' ) &&
                ( dataValue[ offset + offsetPosition ] != '+' ) && ( dataValue[ offset + offsetPosition ] != '-' ) )
        { offsetPosition ++; }

        if ( offsetPosition > secondEnd )
        {
            int fractionPosition = 20;  // the first fraction digit
            // The first digit is read before the loop and the rest are accumulated as one decimal
            // number, e.g. digits 123 give 123.
            fractionInt = dataValue[offset + fractionPosition] & 0x0f;
            fractionPosition++;  // skip the first fraction digit

            while ( fractionPosition < offsetPosition )
            {
                fractionInt =
                    10 * fractionInt +
                    (dataValue[ offset + fractionPosition ] & 0x0f);
                fractionPosition++;
            }
            
            // Fewer than nine digits are scaled up to nanoseconds. Three digits 123 end at
            // offsetPosition 23, so pad is POWERS_OF_TEN[7] = 1000000 and the result is 123000000.
            if ( offsetPosition - 20 < 9 )
            {
                // POWERS_OF_TEN[i] is 10 to the power i-1, and index 0 is 0. For example, 6
                // fraction digits give POWERS_OF_TEN[4] = 1000.
                int pad = POWERS_OF_TEN[ 10 - (offsetPosition - 20) ];
                fractionInt = fractionInt * pad;
            }
        }

        int zoneOffset;

        if ( length - offsetPosition == 1 )
        {
            zoneOffset = (dataValue[offset + offsetPosition + 1] & 0x0f) * 3600000;
        }
        else
        {
            // Five bytes from the marker mean one hour digit, a separator and two minute digits:
            // +5:30 gives 5 * 3600000 + 30 * 60000 = 19800000 ms.
            if ( length - offsetPosition == 5 )
            {
                zoneOffset =
                    (dataValue[offset + offsetPosition + 1] & 0x0f) * 3600000 +
                    ( (dataValue[offset + offsetPosition + 3] & 0x0f) * 10 +
                      (dataValue[offset + offsetPosition + 4] & 0x0f) ) * 60 * 1000;
            }
            else
            {
                // Any other length is read as two hour digits, a separator and two minute digits:
                // +05:30 also gives 19800000 ms.
                zoneOffset =
                    ((dataValue[offset + offsetPosition + 1] & 0x0f) * 10 +
                     (dataValue[offset + offsetPosition + 2] & 0x0f)) * 3600000 +
                    ( (dataValue[offset + offsetPosition + 4] & 0x0f) * 10 +
                      (dataValue[offset + offsetPosition + 5] & 0x0f) ) * 60 * 1000;
            }
        }

        // Only a '-' marker makes the offset negative; a space or '+' marker leaves it positive.
        if ( (dataValue[ offset + offsetPosition ] == '-') )
        {
            zoneOffset = -zoneOffset;
        }

        if ( cal == null )
        {
            cal = Calendar.getInstance();
        }

        // clear() removes fields left from an earlier use of the same Calendar, such as
        // MILLISECOND, which would otherwise leak into the result.
        cal.clear();

        // Calendar months are zero-based, hence month - 1.
        cal.set( year, month - 1, day, hour, minute, second );

        // The calendar time has been calculated in the calendar's own time zone.
        int calZoneOffset = cal.get( Calendar.ZONE_OFFSET );

        // ZONE_OFFSET is the raw offset without daylight saving. A calendar at +01:00 (3600000)
        // reading a value at +05:30 (19800000) is moved back by 16200000 ms, four and a half
        // hours.
        if ( calZoneOffset != zoneOffset )
        {
            // Moves the time from the zone offset of the calendar to the one in the value.
            cal.add( Calendar.MILLISECOND, calZoneOffset );
            cal.add(Calendar.MILLISECOND, -zoneOffset);
        }

        // The fraction is never applied to the Calendar and leaves only through fractionHolder[0],
        // so a Date or Time built from the Calendar has whole seconds.
        fractionHolder[0] = fractionInt;

        return cal;
    }
    /**
     * Runs the same parse and places the nanoseconds beside the Calendar in a DateTimeValue.
     */
    public static DateTimeValue parseDateTimeValue( byte[] dataValue, int offset, int length, Calendar cal, int[] fractionHolder )
        throws SQLException
    {
        Calendar rval = parseCalendar( dataValue, offset, length, cal, fractionHolder);
        return new DateTimeValue(rval, fractionHolder[0] );
    }

    /**
     * cal is passed through as given, so a null cal makes parseCalendar create a new Calendar
     * rather than reuse the instance field.
     */
    private final DateTimeValue toDateTime( Calendar cal ) throws SQLException
    {
        Calendar rval = parseCalendar( data, 0, length, cal, fractionHolder);
        return new DateTimeValue( rval, fractionHolder[0] );
    }
    /**
     * Parses into the caller's Calendar, or the shared instance calendar when cal is null, and
     * keeps only the whole-second instant.
     */
    private final Date toDate( Calendar cal ) throws SQLException
    {
        Calendar rval = parseCalendar( data, 0, length, (cal == null ? calendar : cal), fractionHolder );
        return new Date(rval.getTimeInMillis());
    }
    private final Time toTime( Calendar cal ) throws SQLException
    {
        Calendar rval = parseCalendar( data, 0, length, (cal == null ? calendar : cal), fractionHolder );
        return new Time(rval.getTimeInMillis());
    }


    /**
     * Writes d in the stored layout, using c's raw zone offset for the zone part. getMonth() + 1
     * is the inverse of the month - 1 used by parseCalendar.
     */
    public static int formatDateTime(DateTimeValue d, byte[] buf, int offset, int bufLen, Calendar c)
    {
        return writeDateTime(d.getYear(), d.getMonth() + 1, d.getDay(), d.getHour(), d.getMinute(), d.getSecond(), d.getNanos(),
                             c.get(Calendar.ZONE_OFFSET),
                             buf, offset, bufLen );
    }
    /**
     * Writes ASCII bytes from offsetPos and returns datelen. Here offset is the zone offset in
     * milliseconds, not a buffer position.
     */
    private static int writeDateTime( int year, int month, int day, int hour, int min, int sec, int nanos, int offset,
                                      byte[] buffer, int offsetPos, int bufamt )
    {
        int nbr = 9;
        // The full length is 36: 19 bytes through the seconds, a dot, 9 fraction digits, a space
        // and six zone bytes such as +05:30.
        int datelen = 20 + nbr + 1 + 6;

        // shorten the fraction if the buffer is too small
        if ( bufamt < datelen )
        {
            // A short buffer trims fraction digits: bufamt 32 gives nbr 5, and 19 + 1 + 5 + 1 + 6
            // = 32. When nbr comes out at zero or less, the dot and fraction are left out.
            datelen = bufamt;
            nbr = datelen - 19 - 1 - 1 - 6;
        }
        int pos = offsetPos;

        // date
        buffer[pos++] = (byte) ( year / 1000 | '0' );

        year %= 1000;
        buffer[ pos++ ] = (byte) ( year / 100 | '0' );

        year %= 100;
        buffer[ pos++ ] = (byte) ( year / 10 | '0' );

        year %= 10;
        buffer[ pos++ ] = (byte) ( year | '0' );

        buffer[ pos++ ] = (byte) '-';

        // Two-digit fields come from the DrdaConstants TENS_CHARS and ONES_CHARS tables, indexed
        // by the field value.
        buffer[ pos++ ] = (byte) com.dalretec.jdbc.db2.drda.DrdaConstants.TENS_CHARS[ month ];
        buffer[ pos++ ] = (byte) com.dalretec.jdbc.db2.drda.DrdaConstants.ONES_CHARS[ month];

        buffer[ pos++ ] = (byte) '-';

        buffer[ pos++ ] = (byte) com.dalretec.jdbc.db2.drda.DrdaConstants.TENS_CHARS[ day ];
        buffer[ pos++ ] = (byte) com.dalretec.jdbc.db2.drda.DrdaConstants.ONES_CHARS[ day ];

        // time
        buffer[ pos++ ] = (byte) '-';

        buffer[ pos++ ] = (byte) com.dalretec.jdbc.db2.drda.DrdaConstants.TENS_CHARS[ hour ];
        buffer[ pos++ ] = (byte) com.dalretec.jdbc.db2.drda.DrdaConstants.ONES_CHARS[ hour ];

        buffer[ pos++ ] = (byte) '.';

        buffer[ pos++ ] = (byte) com.dalretec.jdbc.db2.drda.DrdaConstants.TENS_CHARS[ min ];
        buffer[ pos++ ] = (byte) com.dalretec.jdbc.db2.drda.DrdaConstants.ONES_CHARS[ min ];

        buffer[ pos++ ] = (byte) '.';

        buffer[ pos++ ] = (byte) com.dalretec.jdbc.db2.drda.DrdaConstants.TENS_CHARS[ sec ];
        buffer[ pos++ ] = (byte) com.dalretec.jdbc.db2.drda.DrdaConstants.ONES_CHARS[ sec ];

        if ( nbr > 0 )
        {
            buffer[pos++] = (byte)'.';
            int limit = pos + nbr;
            // Dividing by POWERS_OF_TEN[10 - nbr] keeps the leading nbr digits of the nine-digit
            // nanos, and div starts at the place value of the first kept digit. nbr 5 with nanos
            // 123456789 gives 12345 and div 10000, written as 12345.
            nanos = nanos / POWERS_OF_TEN[ 10 - nbr ];
            int div = POWERS_OF_TEN[ nbr ];
            while ( pos < limit )
            {
                // A value below div writes '0', which keeps leading zeros: nanos 5000 with nbr 9
                // is written 000005000.
                if ( nanos < div ) { buffer[pos] = (byte)'0'; }
                else
                {
                    buffer[pos] = (byte)(nanos / div | '0');
                    nanos = nanos % div;
                }
                pos++;
                div = div / 10;
            }// wend
        }// end if

        // time zone offset
        buffer[pos++] = (byte) ' ';
       
        // The sign is written first and the magnitude is used after it, so -19800000 ms becomes
        // '-', then 19800 seconds, 5 hours and 30 minutes, written -05:30.
        if ( offset < 0 ) { buffer[pos++] = (byte) '-'; offset = -offset; }// end if
        else { buffer[pos++] = (byte) '+'; }// end if/else
        offset /= 1000;

        int tmp = (offset % 3600) / 60;  // retrieve minutes portion
        int hr_offset = (offset / 3600);  // retrieve the hr portion

        buffer[pos++] = (byte)(( hr_offset / 10) | '0');  // hours
        buffer[pos++] = (byte)(( hr_offset - ((hr_offset / 10) * 10)) | '0');
        buffer[pos++] = (byte)':';
        buffer[pos++] = (byte)((tmp / 10) | '0');
        buffer[pos++] = (byte)((tmp - ((tmp / 10) * 10)) | '0');

        return datelen;
    }// end writeDateTime

    private final void setDateTimeValue( DateTimeValue d ) throws SQLException
    {
        int year = d.getYear();
        // The year must fit in four digits, so only 0-9999 is allowed; anything else raises the
        // error built from -180 and SQLSTATE 22007.
        if ( ( year < 0 ) || ( year > 9999 ) )
        {
            throw ((BaseDriverContext)connection.driverContext).sqlErrors.toSQLException(-180, (String[])null, "22007", -180);
        }

        // The zone written is the instance calendar's raw offset. length becomes writeDateTime's
        // result for a buffer of data.length bytes, so a data array shorter than 36 bytes gets
        // fewer fraction digits.
        length = writeDateTime(year, d.getMonth() + 1, d.getDay(), d.getHour(), d.getMinute(), d.getSecond(), d.getNanos(),
                               calendar.get(Calendar.ZONE_OFFSET), data, 0, data.length);
    }private final void setTimestampValue( Timestamp t ) throws SQLException {
        // Timestamp's getYear and getMonth are the deprecated java.util.Date getters: they count
        // years from 1900 and months from zero, in the JVM default time zone.
        int year = t.getYear() + 1900;
        if ( ( year < 0 ) || ( year > 9999 ) ) {
            throw ((BaseDriverContext)connection.driverContext).sqlErrors.toSQLException(-180, (String[])null, "22007", -180);
        }

        length = writeDateTime(year, t.getMonth()+1, t.getDate(), t.getHours(), t.getMinutes(), t.getSeconds(), t.getNanos(),
                               calendar.get(Calendar.ZONE_OFFSET), data, 0, data.length);
    }

    private final void setStringValue( String s )
    {
        // Each char is cut to its low byte, so only single-byte characters survive. data grows
        // when it is too short but is never shrunk, and length marks the valid bytes.
        char[] xchars = s.toCharArray();
        length = xchars.length;
        if ( data.length < length ) { data = new byte[length]; }// end if
        int pos = 0;
        while ( pos < length )
        {
            data[pos] = (byte)xchars[pos];
            pos++;
        }// end while
    }// end setStringValue

    /**
     * Each getter returns null when isNull is set and otherwise parses data afresh, reusing
     * calendar and fractionHolder on every call.
     */
    @Override
    public DateTimeValue getDateTime(int col, ColumnContext context) throws SQLException {
        return ( isNull  ? null : toDateTime(null) );
    }
    @Override
    public DateTimeValue getDateTime(int col, Calendar cal, ColumnContext context) throws SQLException {
        return ( isNull  ? null : toDateTime(cal));
    }
    @Override
    public Date getDate(int col, ColumnContext context) throws SQLException {
        return ( isNull  ? null : toDate(null) );
    }
    @Override
    public Date getDate(int col, Calendar cal, ColumnContext context) throws SQLException {
        return ( isNull  ? null : toDate(cal));
    }
    @Override
    public Time getTime(int col, ColumnContext context) throws SQLException {
        return ( isNull  ? null : toTime(null) );
    }
    @Override
    public Time getTime(int col, Calendar cal, ColumnContext context) throws SQLException {
        return ( isNull  ? null : toTime(cal));
    }
    @Override
    public Object getObject() throws SQLException {
        return ( isNull  ? null : ( useCalendarGet ? (Object)toDateTime(null) : (Object)toStringValue() ));
    }

    @Override
    public final String getString(int col, ColumnContext context) throws SQLException {
        return ( isNull  ? null : toStringValue() );
    }

    @Override
    public byte[] getBytes(int limit, CharEncoder conv, ColumnContext context) throws SQLException {
        if ( isNull  ) { return null; }
        // A limit of -1, or one at least as large as length, returns all length bytes. A smaller
        // limit returns that many leading bytes, e.g. limit 10 returns the YYYY-MM-DD part.
        int amt = ( ( limit != -1 ) && ( limit < length ) ? limit : length );
        byte[] ret = new byte[amt];
        System.arraycopy(data, 0, ret, 0, amt);
        return ret;
    }


    @Override
    public final void setObject(int forSqlType, Object value) throws SQLException
    {
        if ( !matchesType(forSqlType) ) throw new SQLException("It is a development-time error to specify this type to 'setData' on this BaseData object.", "HY000");
        modified = false; savedValue = null;
        if (value == null) isNull = true;
        else
        {
            isNull = false;
            // Timestamp, DateTimeValue and String are formatted into data. Any other non-null
            // value is cast to byte[] and copied as is, so any other type fails with
            // ClassCastException.
            if (value instanceof Timestamp) setTimestampValue((Timestamp)value);
            else if (value instanceof DateTimeValue) setDateTimeValue((DateTimeValue)value);
            else if (value instanceof String) setStringValue((String)value);
            else
            {
                byte[] b = (byte[])value;
                if ( b.length > data.length ) { data = new byte[b.length]; }// end if
                System.arraycopy(b, 0, data, 0, b.length);
                length = b.length;
            }// end if/elseif
        }// end if/else
    }


    @Override
    public final BaseData copy() throws SQLException
    {
        // The copy gets its own buffer of the same capacity, with only the first length bytes
        // copied. A null source leaves the new buffer as constructed.
        NullableDataBaseG ret = new NullableDataBaseG(connection);
        ret.isNull = isNull;
        if (!isNull)
        {
            ret.data = new byte[data.length];
            System.arraycopy(data, 0, ret.data, 0, length);
            ret.length = length;
        }// end if
        return ret;
    }// end copy

    public void readRowData( DrdaRequest request, DrdaReader reader, DrdaColumnDescriptor column ) throws SQLException, com.dalretec.db2util.Db2Exception
    {
        // Reads up to column.length raw bytes into data and takes the returned count as the new
        // length.
        length = column.datatypes.readBytesValue(reader, column, data, 0, column.length);
    }


    public void readParameterData( DrdaRequest request, DrdaReader reader, DrdaColumnDescriptor column ) throws SQLException, com.dalretec.db2util.Db2Exception {
        // For column type 183 the raw bytes are kept; otherwise a DateTimeValue is read and stored
        // through setDateTime.
        if ( ((com.dalretec.jdbc.db2.drda.datatypes.DrdaDataTypes) column.datatypes).sqlType == 183 )
        {
            length = column.datatypes.readBytesValue(reader, column, data, 0, column.length);
            if ( column.valueHolder.getValue() != this )
            {
                byte[] ret = data;
                // When the holder refers to another object, it is given data itself if the array
                // is exactly length long, and otherwise a copy trimmed to length.
                if ( ret.length != length )
                {
                    ret = new byte[length];
                    System.arraycopy(data, 0, ret, 0, length);
                }
                column.valueHolder.setData(ret, sqlType);
            }
        }
        else
        {
            DateTimeValue dtv = column.datatypes.readDate(reader, column);
            setDateTime(dtv);
            if ( column.valueHolder.getValue() != this ) { column.valueHolder.setData(dtv); }// end if
        }// end if/else
    }


    public final void writeParameterData( DrdaRequest request, DrdaWriter writer, DrdaColumnDescriptor column ) throws SQLException, com.dalretec.db2util.Db2Exception
    {
        // writeBoolean is given the null flag, and a value follows only when it returns false.
        // Type 183 sends the raw bytes; any other type sends the stored text parsed back into a
        // DateTimeValue.
        if ( ! com.dalretec.jdbc.db2.drda.datatypes.DrdaDataTypes.writeBoolean(writer, isNull) ) {
            if ( ((com.dalretec.jdbc.db2.drda.datatypes.DrdaDataTypes) column.datatypes).sqlType == 183 ) {
                column.datatypes.writeBytesChunk(request, writer, column, data, 0, length);
            }
            else { column.datatypes.writeDateTimeValue(request, writer, column, toDateTime(null)); }// end if/else

        }// end if (not null)

    }


    public final int getLength() throws SQLException { return length; }


    /**
     * No stream is involved: getLength and convertStream both return the byte length, and
     * hasStream is always false.
     */
    public final int convertStream(CharEncoder conv) throws SQLException { return length; }

    public final boolean hasStream() {return false;}



    public void rejectNull( boolean isNull ) throws SQLException
    {
        // Throws the unsupported-conversion error, naming this class, when isNull is true.
        if ( isNull ) { throw com.dalretec.jdbc.db2.drda.datatypes.DrdaDataTypes.unsupportedConversionError(getClass().toString(), "null"); }// end if
    }

    @Override
    public final boolean matchesType(int sqlType)
    {
        // Accepts this object's own sqlType and also 117.
        return (sqlType == this.sqlType || sqlType == 117);
    }

}// end NullableDataBaseG
