/*
 * Holds one DRDA date column or parameter value as its raw 10-byte character text, in ISO
 * (yyyy-mm-dd), USA (mm/dd/yyyy) or EUR (dd.mm.yyyy) layout. The bytes arrive from the reader
 * (readRowData, readParameterData) or from setData, and each of these sets dateFormat from the
 * separator byte so later getters know where the year, month and day digits sit. Getters turn the
 * bytes into java.sql.Date, DateTimeValue or an ISO-ordered String. With a Calendar, the fields
 * are applied to it and its time zone decides the instant; without one, the JVM default zone does.
 * writeParameterData sends either the raw bytes or a decoded DateTimeValue, depending on the
 * descriptor's type code.
 */
package com.dalretec.jdbc.db2.data;

import com.dalretec.db2util.CharEncoder;
import com.dalretec.db2util.Db2Exception;
import com.dalretec.jdbc.db2.DB2ImplConnection;
import com.dalretec.jdbc.db2.drda.DrdaColumnDescriptor;
import com.dalretec.jdbc.db2.drda.DrdaConfig;
import com.dalretec.jdbc.db2.drda.DrdaConstants;
import com.dalretec.jdbc.db2.drda.DrdaReader;
import com.dalretec.jdbc.db2.drda.DrdaRequest;
import com.dalretec.jdbc.db2.drda.DrdaWriter;
import com.dalretec.jdbc.db2.drda.datatypes.DrdaDataTypes;
import com.dalretec.jdbc.db2base.BaseConnection;
import com.dalretec.jdbc.db2base.BaseDataValue;
import com.dalretec.jdbc.db2base.BaseDriverContext;
import com.dalretec.jdbc.db2base.DateTimeValue;
import com.dalretec.jdbc.db2base.ValueContext;

import java.sql.Date;
import java.sql.SQLException;
import java.util.Calendar;

public class DateData extends BaseDataValue implements DB2DataValue {

    public DateData( BaseConnection conn ) {
        super( conn, 151, 10 );
        // Kept so writeParameterData can pass its sqlErrors as the ValueContext when decoding the
        // buffer.
        drdaBuffer = ((DB2ImplConnection)conn.implConnection).drdaConfig;
    }

    public void flush() throws SQLException {}

    @Override
    public DateTimeValue getDdeValue( int ordinalPosition, ValueContext vc ) throws SQLException {
        // decodeDate works out the layout again from the buffer's separator byte rather than
        // reading dateFormat, so a DateTimeValue comes out right even if dateFormat is stale.
        return isNull ? null : decodeDate( null, valueBuffer, 0, valueLength );
    }

    @Override
    public DateTimeValue getDdeValueForCalendar( int ordinalPosition, Calendar cal, ValueContext vc )
                                                                                        throws SQLException {
        return isNull ? null : decodeDate( cal, valueBuffer, 0, valueLength );
    }

    @Override
    public Date getDate( int ordinalPosition, ValueContext vc ) throws SQLException {
        return isNull ? null : getDateFromFormat( null );
    }

    @Override
    public Date getDateForCalendar( int ordinalPosition, Calendar cal, ValueContext vc ) throws SQLException {
        return isNull ? null : getDateFromFormat( cal );
    }

    /**
     * Picks the parser from the cached dateFormat code: 2 means EUR, 1 means USA, and any other
     * value, including the default 0, is parsed as ISO.
     */
    private final Date getDateFromFormat( Calendar cal ) {
        Date ret;

        if ( dateFormat == 2 ) {
            ret = parseEurDate( cal );
        } else if ( dateFormat == 1 ) {
            ret = parseUsaDate( cal );
        } else {
            ret = parseIsoDate( cal );
        }

        return ret;
    }

    @Override
    public final void setData( int desiredType, Object v ) throws SQLException {
        if ( !matchesType( desiredType ) ) {
            throw new SQLException("It is a development-time error to specify this type to "
                 + "'setData' on this BaseData object.", "HY000");
        }

        // A direct set replaces any pending deferred value, so the deferred one cannot later
        // overwrite this one.
        hasDeferredValue = false;

        deferredValue = null;

        if ( v == null ) {
            isNull = true;
        } else {
            isNull = false;

            if ( v instanceof Date ) {

                // The buffer is only ever grown, never shrunk, so an array from an earlier, longer
                // value is reused.
                if ( valueBuffer.length < 10 ) {
                    valueBuffer = new byte[ 10 ];
                }

                Date date = (Date)v;

                // Date.getYear is years since 1900 and getMonth is zero-based, so both are shifted
                // back to calendar values before the range check and encoding.
                int year = date.getYear() + 1900;
                if ((year < 0) || (year > 9999))
                    throw ((BaseDriverContext) connection.implConnection).exceptions.createException(-180,
                            (String[]) null, "22007", -180);

                int month = date.getMonth() + 1;
                int day = date.getDate();

                byte[] targetArray = valueBuffer;

                // Each digit is ORed with 0x30 to give its ASCII character; for a year of 123, the
                // steps give 0, 1, 2 and 3, so the text reads "0123".
                targetArray[0] = (byte) ((year/1000) | 0x30);
                year = year % 1000;
                targetArray[1] = (byte) ((year/100) | 0x30);
                year = year % 100;
                targetArray[2] = (byte) ((year/10) | 0x30);
                targetArray[3] = (byte) ((year%10) | 0x30);

                targetArray[4] = '-';

                // Month and day are used as indexes into the two lookup tables, one for the tens
                // digit and one for the units digit, so they must lie within those tables' bounds.
                targetArray[5] = DrdaConstants.tensDigits[month];
                targetArray[6] = DrdaConstants.unitsDigits[month];

                targetArray[7] = '-';

                targetArray[8] = DrdaConstants.tensDigits[day];
                targetArray[9] = DrdaConstants.unitsDigits[day];

                valueLength = 10;
                // A Date is always written in ISO layout, so the format code is reset to match,
                // whatever layout the buffer held before.
                dateFormat = 0;

            } else {
                // Any other non-null value is cast to byte[]; it is copied whole, and its layout
                // is read from its own separator byte.
                byte[] values = (byte[])v;

                if (values.length > valueBuffer.length) {
                    valueBuffer = new byte[values.length];
                }

                System.arraycopy(values, 0, valueBuffer, 0, values.length);
                valueLength = values.length;
                dateFormat = getFormatCode( valueBuffer, 0 );
            }
        }
    }

    @Override
    public final String getString( int ordinalPosition, ValueContext vc ) throws SQLException {
        if (isNull)
            return null;

        if (charBuffer.length < valueLength)
            charBuffer = new char[valueLength];

        // Whatever the stored layout, the result is always ISO order. For USA (mm/dd/yyyy), the
        // year digits at 6..9 come first, then the month at 0..1, then the day at 3..4. Masking
        // with 0xf keeps the digit's low four bits, which are the same for ASCII and EBCDIC
        // digits, and ORing with 0x30 turns that into the ASCII digit character.
        if (dateFormat == 1) {
            charBuffer[0] = (char) ((valueBuffer[6]&0xf) | 0x30);
            charBuffer[1] = (char) ((valueBuffer[7]&0xf) | 0x30);
            charBuffer[2] = (char) ((valueBuffer[8]&0xf) | 0x30);
            charBuffer[3] = (char) ((valueBuffer[9]&0xf) | 0x30);
            charBuffer[4] = '-';
            charBuffer[5] = (char) ((valueBuffer[0]&0xf) | 0x30);
            charBuffer[6] = (char) ((valueBuffer[1]&0xf) | 0x30);
            charBuffer[7] = '-';
            charBuffer[8] = (char) ((valueBuffer[3]&0xf) | 0x30);
            charBuffer[9] = (char) ((valueBuffer[4]&0xf) | 0x30);

        } else if (dateFormat == 2) {
            charBuffer[0] = (char) ((valueBuffer[6]&0xf) | 0x30);
            charBuffer[1] = (char) ((valueBuffer[7]&0xf) | 0x30);
            charBuffer[2] = (char) ((valueBuffer[8]&0xf) | 0x30);
            charBuffer[3] = (char) ((valueBuffer[9]&0xf) | 0x30);
            charBuffer[4] = '-';
            charBuffer[5] = (char) ((valueBuffer[3]&0xf) | 0x30);
            charBuffer[6] = (char) ((valueBuffer[4]&0xf) | 0x30);
            charBuffer[7] = '-';
            charBuffer[8] = (char) ((valueBuffer[0]&0xf) | 0x30);
            charBuffer[9] = (char) ((valueBuffer[1]&0xf) | 0x30);
        } else {
            charBuffer[0] = (char) ((valueBuffer[0]&0xf) | 0x30);
            charBuffer[1] = (char) ((valueBuffer[1]&0xf) | 0x30);
            charBuffer[2] = (char) ((valueBuffer[2]&0xf) | 0x30);
            charBuffer[3] = (char) ((valueBuffer[3]&0xf) | 0x30);
            charBuffer[4] = '-';
            charBuffer[5] = (char) ((valueBuffer[5]&0xf) | 0x30);
            charBuffer[6] = (char) ((valueBuffer[6]&0xf) | 0x30);
            charBuffer[7] = '-';
            charBuffer[8] = (char) ((valueBuffer[8]&0xf) | 0x30);
            charBuffer[9] = (char) ((valueBuffer[9]&0xf) | 0x30);
        }

        // The length is valueLength, not a fixed 10, so a buffer longer than 10 bytes adds
        // whatever characters are left in charBuffer past index 9.
        return new String( charBuffer, 0, valueLength );
    }

    @Override
    public byte[] getBytes( int desiredWidth, CharEncoder encoder, ValueContext vc ) throws SQLException {
        if (isNull)
            return null;

        // A desiredWidth of -1 means no limit; otherwise the bytes are cut to the smaller width.
        // With width 4 and a 10-byte value, only the first 4 bytes are returned. The bytes are the
        // stored text in its original layout and encoding; the encoder is not applied.
        int length = ((desiredWidth != -1) && (desiredWidth < valueLength)) ? desiredWidth : valueLength;

        byte[] ret = new byte[length];

        System.arraycopy( valueBuffer, 0, ret, 0, length );

        return ret;
    }

    public final boolean hasStream() {
        return false;
    }

    public final int convertStream( CharEncoder ce ) throws SQLException {
        // The value is never streamed, so there is nothing to convert and the current length is
        // reported as is.
        return valueLength;
    }

    public final int getLength() throws SQLException {
        return valueLength;
    }

    @Override
    public Object getObject() throws SQLException {
        return isNull ? null : getDateFromFormat( null );
    }

    public void rejectNull( boolean desiredNullRejection ) throws SQLException {
        if (desiredNullRejection) {
            // Throws whenever rejection is asked for, without checking isNull.
            throw DrdaDataTypes.createException(getClass().toString(), "null");
        }
    }

    public void readRowData(DrdaRequest request, DrdaReader reader, DrdaColumnDescriptor pmd)
            throws SQLException, Db2Exception {

        // Reads the descriptor's length straight into the existing buffer and uses the count read
        // as the value length; the format must be worked out again, since each row can arrive in a
        // different layout.
        valueLength = reader.readBytes(valueBuffer, 0, pmd.length);

        dateFormat = getFormatCode( valueBuffer, 0 );
    }

    public void readParameterData(DrdaRequest request, DrdaReader reader, DrdaColumnDescriptor pmd)
            throws SQLException, Db2Exception {
        // For descriptor type code 33, the raw bytes are kept as they are and their layout is
        // taken from the separator byte. For other codes, the data type decodes a DateTimeValue
        // instead.
        if (33 == ((DrdaDataTypes)pmd.dataType).typeCode) {
            valueLength = pmd.dataType.readBytes( reader, pmd, valueBuffer, 0, pmd.length );
            dateFormat = getFormatCode( valueBuffer, 0 );
            // The value holder is only updated when it does not already hold this object, which
            // avoids handing the object its own data.
            if (pmd.valueHolder.getCurrentValue() != this) {
                byte[] values = valueBuffer;
                // A new array is made only when the length differs, so the holder gets an array of
                // exactly valueLength bytes. When the lengths match, the holder gets valueBuffer
                // itself, and later writes into this buffer are seen through the holder.
                if (values.length != valueLength) {
                    values = new byte[valueLength];
                    System.arraycopy(valueBuffer, 0, values, 0, valueLength);
                }
                pmd.valueHolder.putBytes(values, sqlType);
            }
        } else {
            DateTimeValue data = pmd.dataType.readDateTime(reader, pmd);

            setDateTimeValue(data);

            if (pmd.valueHolder.getCurrentValue() != this)
                pmd.valueHolder.putDateTime(data);
        }
    }

    public final void writeParameterData(DrdaRequest request, DrdaWriter writer, DrdaColumnDescriptor pmd)
            throws SQLException, Db2Exception {
        // writeNullIndicator returns true when the value is null, and then only the indicator is
        // sent.
        if (!DrdaDataTypes.writeNullIndicator(writer, isNull)) {
            // Codes 33 and 32 take the bytes as stored, in whatever layout they hold; every other
            // type gets a DateTimeValue decoded from those bytes with no Calendar.
            if (33 == ((DrdaDataTypes)pmd.dataType).typeCode || 32 == ((DrdaDataTypes)pmd.dataType).typeCode) {
                pmd.dataType.writeBytes( request, writer, pmd, valueBuffer, 0, valueLength );
            } else {
                pmd.dataType.writeDateTime( request, writer, pmd, getDdeValue( 0, drdaBuffer.sqlErrors ) );

            }
        }
    }

    /**
     * Parse an EUR date of the form dd.mm.yyyy.
     */
    public Date parseEurDate( Calendar cal ) {
        // Fixed positions: day digits at 0..1, month at 3..4, year at 6..9; the separator bytes at
        // 2 and 5 are skipped.
        int day     = (valueBuffer[0] & 0xf)*10 +
                            (valueBuffer[1] & 0xf);
        int month   = (valueBuffer[3] & 0xf)*10 +
                            (valueBuffer[4] & 0xf);
        int year    = (valueBuffer[6] & 0xf)*1000 +
                            (valueBuffer[7] & 0xf)*100 +
                            (valueBuffer[8] & 0xf)*10 +
                            (valueBuffer[9] & 0xf);

            if ( cal == null )
            {
            // The deprecated Date constructor wants years since 1900 and a zero-based month, and
            // reads the fields in the JVM default time zone.
            return new Date( year-1900, month-1, day );
            }
            else
            {
            // clear() resets every field, including the time of day, so the instant is midnight of
            // that date in the calendar's time zone and no earlier fields carry over.
            cal.clear();
            cal.set( Calendar.YEAR, year );
            cal.set( Calendar.MONTH, month-1 );
            cal.set( Calendar.DATE, day );

                return new Date( cal.getTimeInMillis() );
            }

        }

    /**
     * Parse a USA date of the form mm/dd/yyyy.
     */
    private final Date parseUsaDate( Calendar cal ) {
        // Month digits at 0..1, day at 3..4, year at 6..9.
        int month   = (valueBuffer[0] & 0xf)*10 +
                            (valueBuffer[1] & 0xf);
        int day     = (valueBuffer[3] & 0xf)*10 +
                            (valueBuffer[4] & 0xf);
        int year    = (valueBuffer[6] & 0xf)*1000 +
                            (valueBuffer[7] & 0xf)*100 +
                            (valueBuffer[8] & 0xf)*10 +
                            (valueBuffer[9] & 0xf);

            if ( cal == null )
            {
            return new Date( year-1900, month-1, day );
            }
            else
            {
            cal.clear();
            cal.set( Calendar.YEAR, year );
            cal.set( Calendar.MONTH, month-1 );
            cal.set( Calendar.DATE, day );

                return new Date( cal.getTimeInMillis() );
            }
    }

    /**
     * Parse an ISO date of the form yyyy-mm-dd.
     */
    public Date parseIsoDate( Calendar cal ) {
        // Year digits at 0..3, month at 5..6, day at 8..9; bytes 4 and 7 hold the separators.
        int year    = (valueBuffer[0] & 0xf)*1000 +
                            (valueBuffer[1] & 0xf)*100 +
                            (valueBuffer[2] & 0xf)*10 +
                            (valueBuffer[3] & 0xf);
        int month   = (valueBuffer[5] & 0xf)*10 +
                            (valueBuffer[6] & 0xf);
        int day     = (valueBuffer[8] & 0xf)*10 +
                            (valueBuffer[9] & 0xf);

            if ( cal == null )
            {
            return new Date( year-1900, month-1, day );
            }
            else
            {
            cal.clear();
            cal.set( Calendar.YEAR, year );
            cal.set( Calendar.MONTH, month-1 );
            cal.set( Calendar.DATE, day );

                return new Date( cal.getTimeInMillis() );
            }

        }

    /**
     * Static, so it can decode any buffer at any offset without an instance; the layout is taken
     * from the byte two places past the offset.
     */
    public static final DateTimeValue decodeDate( Calendar cal, byte[] buffer, int offset, int length ) {
        DateTimeValue ret;

        switch ( getFormatCode( buffer, offset ) ) {
            case 1: ret = decodeUsaDate( cal, buffer, offset, length ); break;
            case 2: ret = decodeEurDate( cal, buffer, offset, length ); break;
            default: ret = decodeIsoDate( cal, buffer, offset, length ); break;
        }

        return ret;
    }

    private static DateTimeValue decodeUsaDate( Calendar cal, byte[] buffer, int offset, int length ) {
        int year = 0;
        int month = 0;
        int day = 0;

        // Each post-increment moves the cursor along one byte, so the reads follow the text left
        // to right: two month digits, a separator, two day digits, a separator, then four year
        // digits.
        month = (buffer[offset++] & 0xf)*10 +
                    (buffer[offset++] & 0xf);
        offset++; // skip punctuation
        day = (buffer[offset++] & 0xf)*10 +
                    (buffer[offset++] & 0xf);
        offset++; // skip punctuation
        year = (buffer[offset++] & 0xf)*1000 +
                    (buffer[offset++] & 0xf)*100 +
                    (buffer[offset++] & 0xf)*10 +
                    (buffer[offset++] & 0xf);

        if ( cal == null )
        {
        // Without a Calendar, the DateTimeValue gets the fields directly, with a zero-based month
        // and 0 for the time part.
        return new DateTimeValue( year, month-1, day, 0L );
        }
        else
        {
            cal.clear();
            cal.set( Calendar.YEAR, year );
            cal.set( Calendar.MONTH, month-1 );
            cal.set( Calendar.DATE, day );

        // With a Calendar, the cleared and filled calendar is passed on, so its time zone goes
        // with the value.
        return new DateTimeValue( cal, 0 );
        }

    }

    private static DateTimeValue decodeEurDate( Calendar cal, byte[] buffer, int offset, int length ) {
        int year = 0;
        int month = 0;
        int day = 0;

        day     = (buffer[offset++] & 0xf)*10 +
                    (buffer[offset++] & 0xf);
        offset++; // skip punctuation
        month   = (buffer[offset++] & 0xf)*10 +
                    (buffer[offset++] & 0xf);
        offset++; // skip punctuation
        year    = (buffer[offset++] & 0xf)*1000 +
                    (buffer[offset++] & 0xf)*100 +
                    (buffer[offset++] & 0xf)*10 +
                    (buffer[offset++] & 0xf);

        if ( cal == null )
        {
        return new DateTimeValue( year, month-1, day, 0L );
        }
        else
        {
            cal.clear();
            cal.set( Calendar.YEAR, year );
            cal.set( Calendar.MONTH, month-1 );
            cal.set( Calendar.DATE, day );

        return new DateTimeValue( cal, 0 );
        }

    }

    private static DateTimeValue decodeIsoDate( Calendar cal, byte[] buffer, int offset, int length ) {
        int year = 0;
        int month = 0;
        int day = 0;

        // ISO order: four year digits first, then the month and day, each after a separator.
        year    = (buffer[offset++] & 0xf)*1000 +
                    (buffer[offset++] & 0xf)*100 +
                    (buffer[offset++] & 0xf)*10 +
                    (buffer[offset++] & 0xf);
        offset++; // skip punctuation
        month   = (buffer[offset++] & 0xf)*10 +
                    (buffer[offset++] & 0xf);
        offset++; // skip punctuation
        day     = (buffer[offset++] & 0xf)*10 +
                    (buffer[offset++] & 0xf);

        if ( cal == null )
        {
        return new DateTimeValue( year, month-1, day, 0L );
        }
        else
        {
            cal.clear();
            cal.set( Calendar.YEAR, year );
            cal.set( Calendar.MONTH, month-1 );
            cal.set( Calendar.DATE, day );

        return new DateTimeValue( cal, 0 );
        }

    }

    public static int getFormatCode( byte[] buffer, int offset ) {
        // In USA and EUR text, the third byte is a separator, but in ISO text it is a year digit.
        // ASCII and EBCDIC digit codes never equal the four separator codes tested here, so ISO
        // text falls through to 0.
        byte    separatorCharacter = buffer[ offset + 2 ];

        // '.' in ASCII (46) or EBCDIC (75) marks EUR, '/' in ASCII (47) or EBCDIC (97) marks USA
        if ( (separatorCharacter == 46) || (separatorCharacter == 75) )
        {
            return 2;
        }
        else if ( (separatorCharacter == 47) || (separatorCharacter == 97) )
        {
            return 1;
        }
        else { return 0; }
    }

    /**
     * Always writes ISO layout into buffer indexes 0 to 9 and returns 10, the number of bytes
     * written. The month from DateTimeValue is zero-based, so it is raised by one first. A year
     * above 9999 would give a first digit outside 0..9.
     */
    public static int encodeDate( DateTimeValue data, byte[] buffer, int offset, int length ) {
        int     year = data.getYear();
        int     month = data.getMonth() + 1;
        int     day = data.getDay();

        buffer[ 0 ] = (byte) ((year/1000) | 0x30);
        year = year % 1000;
        buffer[ 1 ] = (byte) ((year/100) | 0x30);
        year = year % 100;
        buffer[ 2 ] = (byte) ((year/10) | 0x30);
        buffer[ 3 ] = (byte) ((year%10) | 0x30);

        buffer[ 4 ] = (byte)'-';

        buffer[ 5 ] = DrdaConstants.tensDigits[month];
        buffer[ 6 ] = DrdaConstants.unitsDigits[month];

        buffer[ 7 ] = (byte)'-';

        buffer[ 8 ] = DrdaConstants.tensDigits[day];
        buffer[ 9 ] = DrdaConstants.unitsDigits[day];

        return 10;
    }

    @Override
    public final boolean matchesType( int desiredType ) {
        return ( desiredType == sqlType || desiredType ==
                                11 );
    }

    //- INSTANCE VARIABLES
    private static String revision = "$Revision: #4 $";

    private DrdaConfig drdaBuffer;

    private char[]  charBuffer = DrdaConstants.initialChars;
    // 1 = USA (mm/dd/yyyy), 2 = EUR (dd.mm.yyyy), anything else ISO (yyyy-mm-dd)
    private int         dateFormat;

}
