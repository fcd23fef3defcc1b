/*
 * Holds one date-time value, 7 bytes unless the caller supplies a type code and size, and converts
 * it to text, raw bytes, or a java.sql Date, Time or Timestamp. getObject picks Timestamp or Date
 * from the bind's SQL type. Each read sets dataLength, flags null on a negative length, and clears
 * the cache; readValue, readDefined and readRaw also call the ProtocolStep from setCallback.
 * Uncached getters rerun decodeFields. Date, Time, Timestamp and the unlimited String share one
 * cache slot under tags 11, 12, 13 and 10, while the Calendar-taking getters build a new object on
 * each call.
 */
package com.dalretec.jdbc.oracle;

import com.dalretec.jdbc.oracle.net8.Net8DataOutput;
import com.dalretec.jdbc.oracle.net8.PacketReader;
import com.dalretec.jdbc.oracle.net8.PacketReader2;
import com.dalretec.jdbc.oraclebase.AccessorState;
import com.dalretec.jdbc.oraclebase.BaseAccessor;
import com.dalretec.jdbc.oraclebase.BaseConnection;
import com.dalretec.jdbc.oraclebase.BindInfo;
import com.dalretec.jdbc.oraclebase.Binder;
import com.dalretec.jdbc.oraclebase.DefineInfo;
import com.dalretec.jdbc.oraclebase.OracleConnection;
import com.dalretec.oracleutil.CharConverter;
import com.dalretec.oracleutil.DigitFormatter;
import com.dalretec.oracleutil.NetException;

import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;

public class OracleDateAccessor2 extends AccessorState implements ValueAccessor {
    /**
     * Created lazily by getCalendar and dropped by reset; only getTimestamp uses it.
     */
    private Calendar calendar;
    /**
     * Supplies the charBuffer that formatString writes into; copies share the same connection.
     */
    OracleImplConnection connection;
    ProtocolStep chain;
    int year;
    int month;
    int day;
    int hour;
    int minute;
    int second;
    Object cachedValue;
    int cachedType;
    /**
     * One-slot holder that lets readDefined's reader hand back a different array for data.
     */
    byte[][] bufferHolder = new byte[1][];
    private static String footprint = "$Revision: #4 $";
    /**
     * SQL type from the bind. getObject returns a Timestamp for 93 (java.sql.Types.TIMESTAMP) and
     * a Date for 91 (DATE).
     */
    int sqlType;

    /**
     * Copies the first dataLength bytes, null flag, sqlType and connection, but not the cache,
     * calendar or chain.
     */
    public OracleDateAccessor2(OracleDateAccessor2 other) {
        super(((BaseAccessor)other).context, ((BaseAccessor)other).typeCode, ((AccessorState)other).data.length);
        super.dataLength = ((AccessorState)other).dataLength;
        if (super.dataLength > 0) {
            System.arraycopy(((AccessorState)other).data, 0, super.data, 0, ((AccessorState)other).dataLength);
        }

        ((BaseAccessor)this).isNull = ((BaseAccessor)other).isNull;
        this.sqlType = other.sqlType;
        this.connection = other.connection;
    }

    public OracleDateAccessor2(OracleImplConnection connection, BindInfo bindInfo) {
        // Seven bytes: century, year of century, month, day, hour, minute and second.
        super(((OracleConnection)connection).context, 156, 7);
        this.sqlType = bindInfo.getSqlType();
        this.connection = connection;
    }

    public OracleDateAccessor2(OracleImplConnection connection, int typeCode, BindInfo bindInfo, int size) {
        // The type code and buffer size come from the caller instead of the fixed 156 and 7.
        super(((OracleConnection)connection).context, typeCode, size);
        this.sqlType = bindInfo.getSqlType();
        this.connection = connection;
    }

    final Calendar getCalendar() {
        if (this.calendar == null) {
            this.calendar = this.createCalendar();
        }

        return this.calendar;
    }

    /**
     * A default-zone, default-locale calendar. The method is package-private and non-final, so a
     * subclass can supply another.
     */
    Calendar createCalendar() {
        return Calendar.getInstance();
    }

    @Override
    public void readFrom(DefineInfo input) throws SQLException {
        this.cachedValue = null;
        this.cachedType = -1;
        super.readFrom(input);
    }

    public void setCallback(ProtocolStep step) {
        this.chain = step;
    }

    public void readValue(PacketReader reader) throws NetException, SQLException {
        super.dataLength = reader.readLengthPrefixedRange(super.data, 0, super.data.length);
        this.chain.execute(reader);
        ((BaseAccessor)this).isNull = super.dataLength < 0;
        this.cachedValue = null;
        this.cachedType = -1;
    }

    public void readDefined(PacketReader reader) throws NetException, SQLException {
        // The reader may replace the array through the holder, so data is reassigned from it after
        // the read.
        this.bufferHolder[0] = super.data;
        super.dataLength = reader.readLengthPrefixedInto(this.bufferHolder);
        super.data = this.bufferHolder[0];
        // The callback runs only after data and dataLength are updated.
        this.chain.execute(reader);
        ((BaseAccessor)this).isNull = super.dataLength < 0;
        this.cachedValue = null;
        this.cachedType = -1;
    }

    public void writeValue(Net8DataOutput source, int count) throws NetException, SQLException {
        source.readFully(super.data, 0, count);
        super.dataLength = count;
        ((BaseAccessor)this).isNull = super.dataLength < 0;
        this.cachedValue = null;
        this.cachedType = -1;
    }

    public void readRaw(PacketReader2 reader) throws NetException, SQLException {
        // Skips the value without touching data or the cache, then still runs the callback.
        reader.skipLengthPrefixed();
        this.chain.execute(reader);
    }

    public void reset() {
        // Only the calendar is dropped, so the next getTimestamp asks createCalendar for a new
        // one; the bytes and cache stay.
        this.calendar = null;
    }

    @Override
    public void copyFrom(BaseAccessor source) throws SQLException {
        // Copies sqlType but keeps this instance's own connection. source must be an
        // OracleDateAccessor2.
        super.copyFrom(source);
        this.cachedValue = null;
        this.cachedType = -1;
        this.sqlType = ((OracleDateAccessor2)source).sqlType;
    }

    @Override
    public BaseAccessor copy() throws SQLException {
        return new OracleDateAccessor2(this);
    }

    // Oracle DATE layout: century and year of century in excess-100, then month, day, and hour/minute/second offset by one.
    void decodeFields() {
        // Bytes are read as unsigned. Example: 120 and 124 give 100 * 20 + 24 = 2024.
        this.year = 100 * ((super.data[0] >= 0 ? super.data[0] : 256 + super.data[0]) - 100) + ((super.data[1] >= 0 ? super.data[1] : 256 + super.data[1]) - 100);
        // The month becomes zero-based for Calendar and Date, so byte 3 (March) gives 2.
        this.month = super.data[2] - 1;
        this.day = super.data[3];
        // Example: 13 gives hour 12.
        this.hour = super.data[4] - 1;
        this.minute = super.data[5] - 1;
        this.second = super.data[6] - 1;
    }

    @Override
    public String getString(int maxLength, Binder binder) throws SQLException {
        if (((BaseAccessor)this).isNull) {
            return null;
        } else {
            int limit = maxLength & Integer.MAX_VALUE;
            // Clearing the sign bit maps -1 and Integer.MAX_VALUE to no limit, and only this path
            // stores the text in the cache.
            if (limit == Integer.MAX_VALUE) {
                if (this.cachedType == 10) {
                    return (String)this.cachedValue;
                } else {
                    String formatted = this.formatString();
                    this.cachedValue = formatted;
                    this.cachedType = 10;
                    return formatted;
                }
            } else {
                String text;
                if (this.cachedType == 10) {
                    text = (String)this.cachedValue;
                } else {
                    text = this.formatString();
                }

                // Cuts to the first limit characters; the limited path never writes the cache.
                if (limit < text.length()) {
                    text = text.substring(0, limit);
                }

                return text;
            }
        }
    }

    String formatString() {
        this.decodeFields();
        // Writes into the connection's charBuffer, so the String is built before any other
        // formatting on that connection can overwrite it.
        char[] buffer = this.connection.charBuffer;
        // The width grows with the year: 2024 uses 4 digits, 12345 needs 5 and 123456 needs 6.
        int yearWidth = 4;
        if (this.year > 9999) {
            yearWidth = 5;
            if (this.year > 99999) {
                yearWidth = 6;
            }
        }

        int pos = DigitFormatter.appendPadded(buffer, 0, this.year, yearWidth);
        // The character codes are 45 for '-', 32 for space and 58 for ':'.
        buffer[pos++] = 45;
        // month + 1 turns the zero-based month back into 1 to 12.
        pos = DigitFormatter.append(buffer, pos, this.month + 1);
        buffer[pos++] = 45;
        pos = DigitFormatter.append(buffer, pos, this.day);
        buffer[pos++] = 32;
        pos = DigitFormatter.append(buffer, pos, this.hour);
        buffer[pos++] = 58;
        pos = DigitFormatter.append(buffer, pos, this.minute);
        buffer[pos++] = 58;
        pos = DigitFormatter.append(buffer, pos, this.second);
        // 46 '.' and 48 '0' end every string with a constant '.0', as the 7 bytes hold no
        // fractional seconds.
        buffer[pos++] = 46;
        buffer[pos++] = 48;
        return new String(buffer, 0, pos);
    }

    @Override
    public byte[] getBytes(int maxLength, CharConverter converter, Binder binder) throws SQLException {
        if (((BaseAccessor)this).isNull) {
            return null;
        } else {
            try {
                int count;
                // -1 means no limit. Otherwise at most maxLength raw bytes are copied into a new
                // array.
                if (maxLength == -1 || super.dataLength <= maxLength) {
                    count = super.dataLength;
                } else {
                    count = maxLength;
                }

                byte[] bytes = new byte[count];
                System.arraycopy(super.data, 0, bytes, 0, count);
                return bytes;
            } catch (Exception e) {
                // A negative maxLength other than -1 ends up here as NegativeArraySizeException
                // and is reported as error 6024.
                if (e instanceof SQLException) {
                    throw (SQLException)e;
                } else {
                    throw binder.createException(6024);
                }
            }
        }
    }

    @Override
    public Date getDate(int index, Binder binder) throws SQLException {
        if (((BaseAccessor)this).isNull) {
            return null;
        } else if (this.cachedType == 11) {
            return (Date)this.cachedValue;
        } else {
            this.decodeFields();
            // The deprecated constructor takes year minus 1900 and a zero-based month and gives
            // midnight in the default time zone. Example: 2024, March 5 becomes new Date(124, 2,
            // 5).
            Date date = new Date(this.year - 1900, this.month, this.day);
            this.cachedValue = date;
            this.cachedType = 11;
            return date;
        }
    }

    @Override
    public Date getDateUsing(int index, Calendar cal, Binder binder) throws SQLException {
        if (((BaseAccessor)this).isNull) {
            return null;
        } else {
            this.decodeFields();
            // Clearing the caller's calendar stops leftover fields such as milliseconds from
            // carrying over. The calendar is modified and nothing is cached.
            cal.clear();
            // Unlike getDate, this keeps the time of day in the result.
            cal.set(this.year, this.month, this.day, this.hour, this.minute, this.second);
            return new Date(cal.getTimeInMillis());
        }
    }

    @Override
    public Time getTime(int index, Binder binder) throws SQLException {
        if (((BaseAccessor)this).isNull) {
            return null;
        } else if (this.cachedType == 12) {
            return (Time)this.cachedValue;
        } else {
            this.decodeFields();
            // The deprecated Time constructor places the time on 1970-01-01 in the default time
            // zone.
            Time time = new Time(this.hour, this.minute, this.second);
            this.cachedValue = time;
            this.cachedType = 12;
            return time;
        }
    }

    @Override
    public Time getTimeUsing(int index, Calendar cal, Binder binder) throws SQLException {
        if (((BaseAccessor)this).isNull) {
            return null;
        } else {
            this.decodeFields();
            cal.clear();
            // Month 0 is January, so the date part matches what getTime produces.
            cal.set(1970, 0, 1, this.hour, this.minute, this.second);
            return new Time(cal.getTimeInMillis());
        }
    }

    @Override
    public Timestamp getTimestamp(Binder binder) {
        if (((BaseAccessor)this).isNull) {
            return null;
        } else if (this.cachedType == 13) {
            return (Timestamp)this.cachedValue;
        } else {
            this.decodeFields();
            Calendar cal = this.getCalendar();
            cal.clear();
            // Negative years are stored as BC dates.
            int era = 1;
            // this.year is negated in place; the next getter recomputes it through decodeFields.
            if (this.year < 0) {
                this.year = -this.year;
                era = 0;
            }

            cal.set(this.year, this.month, this.day, this.hour, this.minute, this.second);
            // Field 0 is Calendar.ERA, where 0 means BC and 1 means AD in a GregorianCalendar.
            // Example: year -44 is set as year 44 with era 0.
            cal.set(0, era);
            Timestamp timestamp = new Timestamp(cal.getTimeInMillis());
            this.cachedValue = timestamp;
            this.cachedType = 13;
            return timestamp;
        }
    }

    @Override
    public Timestamp getTimestampUsing(Calendar cal, Binder binder) throws SQLException {
        if (((BaseAccessor)this).isNull) {
            return null;
        } else {
            this.decodeFields();
            cal.clear();
            // Unlike getTimestamp, the year goes to the caller's calendar with its sign unchanged,
            // and nothing is cached.
            cal.set(this.year, this.month, this.day, this.hour, this.minute, this.second);
            return new Timestamp(cal.getTimeInMillis());
        }
    }

    @Override
    public Object getObject(int targetType, int scale, int index, BaseConnection conn, Binder binder) throws SQLException {
        // Any other sqlType falls through to the base class conversion.
        if (this.sqlType == 93) {
            return this.getTimestamp(binder);
        } else {
            return this.sqlType == 91 ? this.getDate(index, binder) : super.getObject(targetType, scale, index, conn, binder);
        }
    }
}
