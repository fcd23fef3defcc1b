package com.dalretec.jdbc.oracle;

import com.dalretec.jdbc.oraclebase.BaseAccessor;
import com.dalretec.jdbc.oraclebase.BindInfo;
import com.dalretec.jdbc.oraclebase.Binder;
import com.dalretec.oracleutil.DigitFormatter;

import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;

/** Timestamp value without a time zone part */
public class OracleDateAccessor extends OracleTimestampTzAccessor {
    private static String footprint = "$Revision: #3 $";

    /** Copy constructor */
    public OracleDateAccessor(OracleDateAccessor src) {
        super(src);
    }
    /** Constructor */
    public OracleDateAccessor(OracleImplConnection conn, BindInfo bindInfo) {
        super(conn, 159, bindInfo, 11);
    }
    /** Initialize the precision */
    @Override
    protected void initPrecision(int sqlType, int precision, int scale) {
        this.precision = precision-20;
        if ( this.precision < 0) this.precision = 0;
    } // initPrecision()
    /** Copy this object */
    @Override
    public BaseAccessor copy() throws SQLException {
        return new OracleDateAccessor(this);
    }
    /** decode the fields in the value; sets all attributes */
    @Override
    final void decodeFields() {
        byte[] bytes = data; int length = dataLength;
        year = ( (bytes[0] >= 0 ? bytes[0] : 256 + bytes[0])-100)*100
                + ( (bytes[1] >= 0 ? bytes[1] : 256 + bytes[1])-100);
        month = bytes[2]-1;
        day = bytes[3];
        hour = bytes[4]-1;
        minute = bytes[5]-1;
        second = bytes[6]-1;
        if ( length > 7 ) {
            nanos = ((bytes[7] >= 0 ? bytes[7] : 256 + bytes[7])<<24) + 
                    ((bytes[8] >= 0 ? bytes[8] : 256 + bytes[8])<<16) + 
                    ((bytes[9] >= 0 ? bytes[9] : 256 + bytes[9])<<8) +
                    (bytes[10] >= 0 ? bytes[10] : 256 + bytes[10]);
        } else {
            nanos = 0;
        }
        updateCalendar();
    } // decodeFields()
    /** return the value as a String */
    @Override
    public String getString(int targetSize, Binder binder)throws SQLException {
        if (isNull) return null;
        targetSize &= 0x7FFFFFFF;
        String value;
        if ( targetSize == Integer.MAX_VALUE) {
            if ( cachedType == 10) return (String)cachedValue;
            value = formatString();
            cachedValue = value;
            cachedType = 10;
            return value;
        }
        if ( cachedType == 10) {
            value = (String)cachedValue;
        } else {
            value = formatString();
        }
        if ( targetSize < value.length() ) {
            value = value.substring(0, targetSize);
        }
        return value;
    } // getString()
    /** Format the value into a string; does not affect cachedValue/cachedType */
    @Override
    final String formatString() {
        decodeFields();
        int div = fractionDivisors[precision];
        if ( nanos != 0 ) nanos /= div;
        char[] chars = connection.charBuffer;
        int offset = 0;
        if ( year < 0 ) chars[offset++] = '-';
        Calendar cal = connection.formatCalendar;
        cal.clear();
        cal.setTimeInMillis( connection.utcCalendar.getTimeInMillis());
        /* add the date */
        offset = DigitFormatter.appendDigits(chars, offset, cal.get(Calendar.YEAR), 4);
        chars[offset++] = '-';
        offset = DigitFormatter.appendDigits(chars, offset, cal.get(Calendar.MONTH)+1, 2);
        chars[offset++] = '-';
        offset = DigitFormatter.appendDigits(chars, offset, cal.get(Calendar.DAY_OF_MONTH), 2);
        /* add the time */
        chars[offset++] = ' ';
        offset = DigitFormatter.appendDigits(chars, offset, cal.get(Calendar.HOUR_OF_DAY), 2);
        chars[offset++] = ':';
        offset = DigitFormatter.appendDigits(chars, offset, cal.get(Calendar.MINUTE), 2);
        chars[offset++] = ':';
        offset = DigitFormatter.appendDigits(chars, offset, cal.get(Calendar.SECOND), 2);
        /* fraction of a second */
        chars[offset++] = '.';
        if ( nanos == 0 ) {
            chars[offset++] = '0';
        } else {
            offset = DigitFormatter.appendDigits(chars, offset, nanos, precision);
            /* trim trailing zeroes */
            while ( chars[offset-1] == '0' ) offset--;
        }
        if ( connection.hasSuffix ) {
            char[] suffix = connection.suffixChars;
            System.arraycopy(suffix, 0, chars, offset, suffix.length);
            offset += suffix.length;
        }
        return new String(chars, 0, offset);
    } // formatString()
    /** return the value as a Timestamp */
    @Override
    public Timestamp getTimestamp(Binder binder) {
        if (isNull) return null;
        if ( cachedType == 13) {
            return (Timestamp)cachedValue;
        }
        decodeFields();
        Timestamp stamp = new Timestamp(connection.utcCalendar.getTimeInMillis());
        stamp.setNanos(nanos);
        cachedValue = stamp;
        cachedType = 13;
        return stamp;
    } // getTimestamp()
    /** return the value as a Timestamp; the given Calendar is ignored */
    @Override
    public Timestamp getTimestampUsing(Calendar cal, Binder binder) throws SQLException{
        return this.getTimestamp(binder);
    } // getTimestampUsing()
    /** return the value as a Date */
    @Override
    public Date getDate(int col, Binder binder)throws SQLException {
        if (isNull) return null;
        if ( cachedType == 11) {
            return (Date)cachedValue;
        }
        decodeFields();
        Date date = new java.sql.Date(connection.utcCalendar.getTimeInMillis());
        cachedValue = date;
        cachedType = 11;
        return date;
    } // getDate()
    /** return the value as a Date; the given Calendar is ignored */
    @Override
    public Date getDateUsing(int col, Calendar cal, Binder binder) throws SQLException{
        return this.getDate(col, binder);
    } // getDateUsing()
    /** return the value as a Time */
    @Override
    public Time getTime(int col, Binder binder)throws SQLException {
        if (isNull) return null;
        if ( cachedType == 12) {
            return (Time)cachedValue;
        }
        decodeFields();
        Time time = new java.sql.Time(connection.utcCalendar.getTimeInMillis());
        cachedValue = time;
        cachedType = 12;
        return time;
    } // getTime()
    /** return the value as a Time; the given Calendar is ignored */
    @Override
    public Time getTimeUsing(int col, Calendar cal, Binder binder) throws SQLException{
        return this.getTime(col, binder);
    } // getTimeUsing()
    /** set utcCalendar to date/time fields from the latest value */
    private final void updateCalendar() {
        connection.utcCalendar.clear();
        int era = 1;
        if ( year < 0 ) {
            year = -year;
            era = 0;
        }
        connection.utcCalendar.set(year, month, this.day, hour, minute, second);
        connection.utcCalendar.set(Calendar.ERA, era);
    }
} // OracleDateAccessor
