package com.dalretec.jdbc.oracle;

import com.dalretec.jdbc.oraclebase.BaseAccessor;
import com.dalretec.jdbc.oraclebase.BaseConnection;
import com.dalretec.jdbc.oraclebase.BindInfo;
import com.dalretec.jdbc.oraclebase.Binder;
import com.dalretec.jdbc.oraclebase.DefineInfo;
import com.dalretec.jdbc.oraclebase.OracleDataOutput;
import com.dalretec.oracleutil.DigitFormatter;

import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/** Representation of a timestamp value with a time zone part */
public class OracleTimestampTzAccessor extends OracleTimestampValue {
    private static String footprint = "$Revision: #4 $";
    
    int         tzHour;
    int         tzMinute;
    int         precision;
    /** Private temp Calendar */
    Calendar    calendar2 = new GregorianCalendar();
    /** Divisors that cut nanoseconds down to the given number of digits */
    static int[] fractionDivisors = {1000000000, 100000000, 10000000, 1000000, 100000, 10000, 1000, 100, 10, 1};

    /** Copy constructor */
    public OracleTimestampTzAccessor(OracleTimestampTzAccessor src) {
        super(src);
        this.precision = src.precision;
    }

    /** Constructor */
    public OracleTimestampTzAccessor(OracleImplConnection conn, BindInfo bindInfo) { 
        super(conn, 158, bindInfo, 13);
        this.sqlType = bindInfo.getSqlType();
        initPrecision(bindInfo.getSqlType(), bindInfo.getPrecision(), bindInfo.getScale());
    }

    /** Constructor, custom type code */
    public OracleTimestampTzAccessor(OracleImplConnection conn, int typeCode, 
                                     BindInfo bindInfo, int maxLength) {
        super(conn, typeCode, bindInfo, maxLength);
        this.sqlType = bindInfo.getSqlType();
        initPrecision(bindInfo.getSqlType(), bindInfo.getPrecision(), bindInfo.getScale());
    }

    /** Create the underlying Calendar object */
    @Override
    final Calendar createCalendar() { 
        return Calendar.getInstance(TimeZone.getTimeZone("GMT"));
    }
    /** Initialize the precision */
    protected void initPrecision(int sqlType, int precision, int scale) {
        this.precision = precision-20 - ((sqlType==Types.TIMESTAMP) ? 0 : 7);
        if ( this.precision < 0) this.precision = 0;

    } // initPrecision()

    /** send the value to an outgoing stream */
    @Override
    public void writeTo(OracleDataOutput out) throws SQLException {
        super.writeTo(out);
        out.writeInt(precision);
    } // writeTo()
    /** reset the descriptor */
    @Override
    public void reset(DefineInfo def) throws SQLException {
        super.reset(def);
        this.precision = def.getPrecision();
    } // reset()
    /** copy from */
    @Override
    public void copyFrom(BaseAccessor fd) throws SQLException {
        super.copyFrom(fd);
        this.precision = ((OracleTimestampTzAccessor)fd).precision;
    } // copyFrom()
    /** Copy this object */
    @Override
    public BaseAccessor copy() throws SQLException { 
        return new OracleTimestampTzAccessor(this);
    }
    /** decode the fields in the value; sets super's fields */
    @Override
    void decodeFields() {
        byte[] bytes = data;
        year = ( (bytes[0] >= 0 ? bytes[0] : 256 + bytes[0])-100)*100
                + ( (bytes[1] >= 0 ? bytes[1] : 256 + bytes[1])-100);
        month = bytes[2]-1;
        day = bytes[3];
        hour = bytes[4]-1;
        minute = bytes[5]-1;
        second = bytes[6]-1;
        nanos = ((bytes[7] >= 0 ? bytes[7] : 256 + bytes[7])<<24) + 
                ((bytes[8] >= 0 ? bytes[8] : 256 + bytes[8])<<16) + 
                ((bytes[9] >= 0 ? bytes[9] : 256 + bytes[9])<<8) +
                (bytes[10] >= 0 ? bytes[10] : 256 + bytes[10]);
        if ( (bytes[11]&0x80) != 0 ) {
            ((OracleImplConnection)this.context.connection).adjustTimeZoneBytes(bytes);
        }
        tzHour = bytes[11]-20;
        tzMinute = bytes[12]-60;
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
    }
    /** Format the value into a string; does not affect cachedValue/cachedType */
    @Override
    String formatString() {
        decodeFields();
        Calendar cal = getCalendar();
        cal.clear();
        if (year < 0) {
            cal.set(Calendar.ERA, 0);
            cal.set(-year, month, this.day, hour, minute, second);
        } else {
            cal.set(year, month, this.day, hour, minute, second);
        }
        cal.add(Calendar.HOUR, tzHour);
        cal.add(Calendar.MINUTE, tzMinute);
        /* Adjust nanos for number of significant digits */
        int div = fractionDivisors[precision];
        if ( nanos != 0 ) nanos /= div;
        char[] chars = connection.charBuffer;
        int offset = 0;
        if ( year < 0 ) chars[offset++] = '-';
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
        offset = DigitFormatter.appendDigits(chars, offset, nanos, precision);

        /* time zone portion */
        chars[offset++] = ' ';
        if ( tzHour < 0 ) {
            chars[offset++] = '-';
            tzHour = Math.abs(tzHour);
        } else if ( tzHour > 0 ) {
            chars[offset++] = '+';
        }
        offset = DigitFormatter.appendDigits(chars, offset, tzHour, 2);
        chars[offset++] = ':';
        offset = DigitFormatter.appendDigits(chars, offset, Math.abs(tzMinute), 2);
        /* Create string */
        return new String(chars, 0, offset);
    } // formatString()
    /** return the value as a Date */
    @Override
    public Date getDate(int col, Binder binder)throws SQLException {
        if (isNull) return null;
        if ( cachedType == 11) {
            return (Date)cachedValue;
        }
        decodeFields();
        Calendar cal = getCalendar();
        cal.clear();
        cal.set(year, month, this.day, hour, minute, second);
        cal.add(Calendar.HOUR, tzHour);
        cal.add(Calendar.MINUTE, tzMinute);
        calendar2.clear();
        calendar2.set(cal.get(Calendar.YEAR),
                      cal.get(Calendar.MONTH),
                      cal.get(Calendar.DAY_OF_MONTH),
                      cal.get(Calendar.HOUR_OF_DAY),
                      cal.get(Calendar.MINUTE),
                      cal.get(Calendar.SECOND));
        Date date = new java.sql.Date(calendar2.getTimeInMillis());
        cachedValue = date;
        cachedType = 11;
        return date;
    } // getDate()
    /** return the value as a Date using a specific Calendar */
    @Override
    public Date getDateUsing(int col, Calendar cal, Binder binder) throws SQLException{
        if (isNull) return null;
        decodeFields();
        Calendar localCal = getCalendar();
        localCal.clear();
        localCal.set(year, month, this.day, hour, minute, second);
        localCal.add(Calendar.HOUR, tzHour);
        localCal.add(Calendar.MINUTE, tzMinute);
        cal.set(localCal.get(Calendar.YEAR),
                      localCal.get(Calendar.MONTH),
                      localCal.get(Calendar.DAY_OF_MONTH),
                      localCal.get(Calendar.HOUR_OF_DAY),
                      localCal.get(Calendar.MINUTE),
                      localCal.get(Calendar.SECOND));

        Date date = new java.sql.Date(cal.getTimeInMillis());
        return date;
    } // getDateUsing()
    /** return the value as a Time */
    @Override
    public Time getTime(int col, Binder binder)throws SQLException {
        if (isNull) return null;
        if ( cachedType == 12) {
            return (Time)cachedValue;
        }
        decodeFields();
        Calendar cal = getCalendar();
        cal.clear();
        cal.set(year, month, this.day, hour, minute, second);
        cal.add(Calendar.HOUR, tzHour);
        cal.add(Calendar.MINUTE, tzMinute);
        calendar2.clear();
        calendar2.set(cal.get(Calendar.YEAR),
                      cal.get(Calendar.MONTH),
                      cal.get(Calendar.DAY_OF_MONTH),
                      cal.get(Calendar.HOUR_OF_DAY),
                      cal.get(Calendar.MINUTE),
                      cal.get(Calendar.SECOND));
        Time time = new java.sql.Time(calendar2.getTimeInMillis());
        cachedValue = time;
        cachedType = 12;
        return time;
    } // getTime()
    /** return the value as a Time using a specific Calendar */
    @Override
    public Time getTimeUsing(int col, Calendar cal, Binder binder) throws SQLException{
        if (isNull) return null;
        decodeFields();
        Calendar localCal = getCalendar();
        localCal.clear();
        localCal.set(year, month, this.day, hour, minute, second);
        localCal.add(Calendar.HOUR, tzHour);
        localCal.add(Calendar.MINUTE, tzMinute);
        cal.set(localCal.get(Calendar.YEAR),
                 localCal.get(Calendar.MONTH),
                 localCal.get(Calendar.DAY_OF_MONTH),
                 localCal.get(Calendar.HOUR_OF_DAY),
                 localCal.get(Calendar.MINUTE),
                 localCal.get(Calendar.SECOND));
        Time time = new java.sql.Time(cal.getTimeInMillis());
        return time;
    } // getTimeUsing()
    /** return the value as a Timestamp */
    @Override
    public Timestamp getTimestamp(Binder binder) {
        if (isNull) return null;
        if ( cachedType == 13) {
            return (Timestamp)cachedValue;
        }
        decodeFields();
        Calendar cal = getCalendar();
        cal.clear();
        int era =1;
        if ( year < 0 ) {
            year = -year;
            era = 0;
        }
        cal.set(year, month, this.day, hour, minute, second);
        cal.set(Calendar.ERA, era);
        cal.add(Calendar.HOUR, tzHour);
        cal.add(Calendar.MINUTE, tzMinute);
        calendar2.set(cal.get(Calendar.YEAR),
                      cal.get(Calendar.MONTH),
                      cal.get(Calendar.DAY_OF_MONTH),
                      cal.get(Calendar.HOUR_OF_DAY),
                      cal.get(Calendar.MINUTE),
                      cal.get(Calendar.SECOND));
        calendar2.set(Calendar.ERA, cal.get(Calendar.ERA));
        Timestamp stamp = new Timestamp(calendar2.getTimeInMillis());
        stamp.setNanos(nanos);
        cachedValue = stamp;
        cachedType = 13;
        return stamp;
    }
    /** return the value as a Timestamp using a specific Calendar */
    @Override
    public Timestamp getTimestampUsing(Calendar cal, Binder binder) throws SQLException{
        if (isNull) return null;
        decodeFields();
        Calendar localCal = getCalendar();
        localCal.clear();
        localCal.set(year, month, day, hour, minute, second);
        localCal.add(Calendar.HOUR, tzHour);
        localCal.add(Calendar.MINUTE, tzMinute);
        cal.set(localCal.get(Calendar.YEAR),
                        localCal.get(Calendar.MONTH),
                        localCal.get(Calendar.DAY_OF_MONTH),
                        localCal.get(Calendar.HOUR_OF_DAY),
                        localCal.get(Calendar.MINUTE),
                        localCal.get(Calendar.SECOND));
        Timestamp stamp = new Timestamp(cal.getTimeInMillis());
        stamp.setNanos(nanos);
        return stamp;
    } // getTimestampUsing()
    /** return the value as the appropriate Object for TIMESTAMP and VARCHAR */
    @Override
    public Object getObject(int col, int targetSize, int targetType,
                            BaseConnection connection, Binder binder)throws SQLException {
        if ( sqlType == Types.TIMESTAMP ) {
            return getTimestamp(binder);
        } else if ( sqlType == Types.VARCHAR ) {
            return getString(targetSize, binder);
        } else {
            return super.getObject(col, targetSize, targetType, connection, binder);
        }
    } // getObject()
} // OracleTimestampTzAccessor
