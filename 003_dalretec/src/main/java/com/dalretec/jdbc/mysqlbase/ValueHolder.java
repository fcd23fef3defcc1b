/*
 * Holds one value with an int type code and converts it on demand. The setters and the create
 * factories fix the code; each getter calls convert with a target code. For numbers, convert goes
 * through decimal, or through whole when the target is an integer. For text and binary it goes
 * through text and bytes. Reading a stream, Blob or Clob replaces the held value with the string
 * or bytes read, so later getters see that data. Errors come from errors(), which picks the given
 * factory, then the connection's, then a shared base one. The calendar getters rebuild the
 * result's wall-clock time through inZone.
 */
package com.dalretec.jdbc.mysqlbase;

import com.dalretec.mysqlutil.ByteConverter;
import com.dalretec.mysqlutil.CharsetInfo;
import com.dalretec.mysqlutil.ReaderInputStream;
import com.dalretec.mysqlutil.TwoByteReaderInputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;

/**
 * One value under a type code: 1 byte, 2 bytes, 3 short, 4 int, 5 long, 6 float, 7 double,
 * 8 decimal, 9 boolean, 10 string, 11 date, 12 time, 13 timestamp, 14 binary stream, 18 character
 * stream. A null value is SQL NULL. The getters convert to what they return; a value that cannot
 * be converted fails with 6005, a type that cannot be, with 6006. Where no error factory is given,
 * the connection's is used, else one over the base messages. An int argument beside an error
 * factory is the most chars, bytes or decimal places to give; the position beside the dates is the
 * column's, which the conversions do not need.
 */
public class ValueHolder
{
    private static String footprint = "$Revision:   1.0.0.0  $";
    /**
     * Indexed by type code and used to name both types in conversion messages; codes 0 and 15 to
     * 17 have no name.
     */
    private static final String[] typeNames = {null, "TINYINT", "VARBINARY", "SMALLINT", "INTEGER",
        "BIGINT", "REAL", "DOUBLE", "DECIMAL", "BOOLEAN", "VARCHAR", "DATE", "TIME", "TIMESTAMP",
        "LONGVARBINARY", null, null, null, "LONGVARCHAR"};
    // display size, precision, scale; -1 where the column decides.
    private static final int[][] typeSizes = {null, {4, 3, 0}, {-1, -1, -1}, {6, 5, 0},
        {11, 10, 0}, {20, 19, 0}, {13, 7, -1}, {22, 15, -1}, {-1, -1, -1}, {1, 1, 0},
        {-1, -1, -1}, {10, 10, 0}, {8, 8, 0}, {29, 29, 9}, {-1, -1, -1}, null, null, null,
        {-1, -1, -1}};
    /**
     * Built on first need by errors() and shared by every holder, since it is static.
     */
    private static MessageHolder baseErrors;

    /**
     * Stays 0 when the object given to setObject or create is of a class that typeOf does not map.
     */
    private int type;
    private Object value;
    private BaseConnection connection;

    private ValueHolder(int type, BaseConnection connection)
    {
        this.type = type;
        this.connection = connection;
    }


    public static ValueHolder create(int type, BaseConnection connection)
    {
        return new ValueHolder(type, connection);
    }


    /**
     * The code follows the object's class; for example, an Integer gives 4 and a BigInteger gives
     * 8.
     */
    public static ValueHolder create(Object obj, BaseConnection connection) throws SQLException
    {
        ValueHolder holder = new ValueHolder(0, connection);
        holder.setObject(obj);
        return holder;
    }


    /**
     * Converts obj to the given code at once, so a bad pair fails here with 6005 or 6006 rather
     * than at a later getter.
     */
    public static ValueHolder create(int type, Object obj, BaseConnection connection) throws SQLException
    {
        ValueHolder holder = new ValueHolder(type, connection);
        holder.setObjectOfType(type, obj);
        return holder;
    }


    /**
     * Gives a copy, so a caller cannot alter the shared table; each row holds display size,
     * precision and scale.
     */
    public static int[] getTypeSizes(int type)
    {
        return typeSizes[type].clone();
    }


    public static String getTypeName(int type)
    {
        return typeNames[type];
    }


    public int getType()
    {
        return type;
    }


    public boolean isNull()
    {
        return value == null;
    }


    public void clearValue()
    {
        value = null;
    }


    /**
     * Shares the value reference, so a stream held by both holders is used up by whichever one
     * reads it first.
     */
    public void copyFrom(ValueHolder other)
    {
        type = other.type;
        value = other.value;
    }


    /**
     * The holder takes the type that follows from the object.
     */
    public void setObject(Object obj) throws SQLException
    {
        type = typeOf(obj);
        value = obj;
    }


    public void setObjectOfType(int newType, Object obj) throws SQLException
    {
        // The value and its own code are set first so that convert treats obj as its source type.
        // For example, setObjectOfType(4, "42") converts with type 10 and stores Integer 42 with
        // type 4. If convert throws, the holder keeps obj under obj's own code.
        value = obj;
        int oldType = type;
        type = typeOf(obj);
        value = convert(newType, null);
        // For a null object convert gives null, and the previous code is kept.
        type = obj == null ? oldType : newType;
    }


    public void setByte(byte b) { type = 1; value = Byte.valueOf(b); }

    public void setShort(short s) { type = 3; value = Short.valueOf(s); }

    public void setInt(int i) { type = 4; value = Integer.valueOf(i); }

    public void setLong(long l) { type = 5; value = Long.valueOf(l); }

    public void setFloat(float f) { type = 6; value = Float.valueOf(f); }

    public void setDouble(double d) { type = 7; value = Double.valueOf(d); }

    public void setBoolean(boolean b) { type = 9; value = Boolean.valueOf(b); }


    public Object getObject()
    {
        return value;
    }


    /**
     * Converts to the java.sql.Types type sqlType; scale is the decimal places of a DECIMAL.
     */
    public Object getObjectWithType(int sqlType, int scale, int position, BaseConnection conn, MessageHolder errors)
        throws SQLException
    {
        // Maps a java.sql.Types value to a type code. TIMESTAMP gives a ValueRef rather than a
        // Timestamp, and a type with no case returns the held object unconverted.
        switch (sqlType)
        {
        case Types.BIT: case Types.BOOLEAN: return convert(9, errors);
        case Types.TINYINT: return convert(1, errors);
        case Types.SMALLINT: return convert(3, errors);
        case Types.INTEGER: return convert(4, errors);
        case Types.BIGINT: return convert(5, errors);
        case Types.REAL: return convert(6, errors);
        case Types.FLOAT: case Types.DOUBLE: return convert(7, errors);
        case Types.DECIMAL: case Types.NUMERIC: return getBigDecimal(scale, errors);
        case Types.CHAR: case Types.VARCHAR: case Types.LONGVARCHAR: return convert(10, errors);
        case Types.DATE: return convert(11, errors);
        case Types.TIME: return convert(12, errors);
        case Types.TIMESTAMP: return getValueRef(position, errors);
        case Types.BINARY: case Types.VARBINARY: case Types.LONGVARBINARY: return convert(2, errors);
        case Types.BLOB: return getBlob(conn, errors);
        case Types.CLOB: return getClob(conn, errors);
        default: return getObject();
        }
    }


    public byte getByte(MessageHolder errors) throws SQLException
    {
        // NULL gives 0. A fraction is dropped toward zero, so 2.9 gives 2 and -2.9 gives -2. A
        // value out of range, such as 300, fails the exact conversion and becomes error 6005.
        return isNull() ? 0 : ((Byte) convert(1, errors)).byteValue();
    }


    public short getShort(MessageHolder errors) throws SQLException
    {
        return isNull() ? 0 : ((Short) convert(3, errors)).shortValue();
    }


    public int getInt(MessageHolder errors) throws SQLException
    {
        return isNull() ? 0 : ((Integer) convert(4, errors)).intValue();
    }


    public long getLong(MessageHolder errors) throws SQLException
    {
        return isNull() ? 0 : ((Long) convert(5, errors)).longValue();
    }


    public float getFloat(MessageHolder errors) throws SQLException
    {
        return isNull() ? 0 : ((Float) convert(6, errors)).floatValue();
    }


    public double getDouble(MessageHolder errors) throws SQLException
    {
        return isNull() ? 0 : ((Double) convert(7, errors)).doubleValue();
    }


    public BigDecimal getBigDecimal(MessageHolder errors) throws SQLException
    {
        return (BigDecimal) convert(8, errors);
    }


    public BigDecimal getBigDecimal(int scale, MessageHolder errors) throws SQLException
    {
        BigDecimal decimal = getBigDecimal(errors);
        // The scale is applied with HALF_UP rounding, so 2.345 at scale 2 gives 2.35.
        return decimal == null ? null : decimal.setScale(scale, RoundingMode.HALF_UP);
    }


    public boolean getBoolean(MessageHolder errors) throws SQLException
    {
        // NULL gives false, without calling convert.
        return !isNull() && ((Boolean) convert(9, errors)).booleanValue();
    }


    /**
     * The value as it is held, with no conversion.
     */
    public boolean getRawBoolean() throws SQLException
    {
        // Casts the held object directly, so NULL or a held value that is not a Boolean throws
        // rather than converting.
        return ((Boolean) value).booleanValue();
    }


    public String getString() throws SQLException
    {
        // Integer.MAX_VALUE means the text is never cut.
        return getStringAt(Integer.MAX_VALUE, null);
    }


    public String getStringAt(int maxChars, MessageHolder errors) throws SQLException
    {
        String s = (String) convert(10, errors);
        // The string is cut by chars, so "abcdef" with maxChars 3 gives "abc".
        return s != null && s.length() > maxChars ? s.substring(0, maxChars) : s;
    }


    public Date getDate(int position, MessageHolder errors) throws SQLException
    {
        return (Date) convert(11, errors);
    }


    public Date getDateValue() throws SQLException
    {
        return getDate(0, null);
    }


    public Time getTime(int position, MessageHolder errors) throws SQLException
    {
        return (Time) convert(12, errors);
    }


    public ValueRef getValueRef(int position, MessageHolder errors) throws SQLException
    {
        // Converts to a Timestamp first, then copies its milliseconds and nanoseconds into a
        // ValueRef.
        Timestamp timestamp = (Timestamp) convert(13, errors);
        return timestamp == null ? null : new ValueRef(timestamp.getTime(), timestamp.getNanos());
    }


    /**
     * The calendar gives the time zone the held date and time of day are read in.
     */
    public Date getDateWithCalendar(int position, Calendar calendar, MessageHolder errors) throws SQLException
    {
        Date date = getDate(position, errors);
        // With no calendar, the date is given as converted.
        return date == null || calendar == null ? date : new Date(inZone(date.getTime(), calendar));
    }


    public Time getTimeWithCalendar(int position, Calendar calendar, MessageHolder errors) throws SQLException
    {
        Time time = getTime(position, errors);
        return time == null || calendar == null ? time : new Time(inZone(time.getTime(), calendar));
    }


    public ValueRef getValueRefWithCalendar(int position, Calendar calendar, MessageHolder errors)
        throws SQLException
    {
        ValueRef ref = getValueRef(position, errors);
        return ref == null || calendar == null ? ref : new ValueRef(inZone(ref.getTime(), calendar), ref.getNanos());
    }


    public byte[] getBytes() throws SQLException
    {
        return (byte[]) convert(2, null);
    }


    /**
     * Text becomes bytes in the given character set, or UTF-8 when none is given.
     */
    public byte[] getBytesWithEncoding(int maxBytes, CharsetInfo charset, MessageHolder errors) throws SQLException
    {
        // The charset is used only for strings and character streams; other types go through
        // bytes(). A character stream is read whole by convert(10) before it is encoded.
        byte[] bytes = (type == 10 || type == 18) && charset != null && !isNull()
            ? charset.encode((String) convert(10, errors)) : (byte[]) convert(2, errors);
        // Keeps the first maxBytes bytes, so five bytes with a limit of 3 give the first three.
        if (bytes != null && bytes.length > maxBytes)
            bytes = java.util.Arrays.copyOf(bytes, maxBytes);
        return bytes;
    }


    public ValueDescriptor getRawValue(int maxBytes, RawValueSource source) throws SQLException
    {
        // The charset comes from the source. The bytes are cut to maxBytes and tagged with the
        // holder's current type code.
        return new ValueDescriptor(type, getBytesWithEncoding(maxBytes, source.getCharset(), null));
    }


    public InputStream getBinaryStream() throws SQLException
    {
        // A held stream is returned itself; any other value is wrapped over its bytes.
        return (InputStream) convert(14, null);
    }


    public InputStream getAsciiStream() throws SQLException
    {
        Reader reader = getCharacterStream();
        // Built on the character stream, so NULL gives null and a held Reader is shared, not
        // copied.
        return reader == null ? null : new ReaderInputStream(reader);
    }


    /**
     * Two bytes a char, high byte first.
     */
    public InputStream getUnicodeStream() throws SQLException
    {
        Reader reader = getCharacterStream();
        return reader == null ? null : new TwoByteReaderInputStream(reader);
    }


    public Reader getCharacterStream() throws SQLException
    {
        return (Reader) convert(18, null);
    }


    public Reader getCharStreamAt(int maxChars, BaseConnection conn, MessageHolder errors) throws SQLException
    {
        // The reader is over the string already cut to maxChars, so it yields at most that many
        // chars.
        String s = getStringAt(maxChars, errors);
        return s == null ? null : new StringReader(s);
    }


    public Blob getBlob(BaseConnection conn, MessageHolder errors) throws SQLException
    {
        if (isNull())
            return null;
        // Built from the value's bytes; a text value gives its UTF-8 encoding.
        return new BlobWrapper(new BlobStream(errors(errors), new ByteArrayInputStream((byte[]) convert(2, errors))));
    }


    public Blob getBlobValue() throws SQLException
    {
        return getBlob(connection, null);
    }


    public Clob getClob(BaseConnection conn, MessageHolder errors) throws SQLException
    {
        if (isNull())
            return null;
        // Built from the text form, so a binary value becomes its hex string.
        return new ClobImpl(new ClobStream(errors(errors), (String) convert(10, errors)), conn, errors(errors));
    }


    public Clob getClobValue() throws SQLException
    {
        return getClob(connection, null);
    }


    /**
     * Prefers the caller's factory, then the connection's exceptions, then the shared base
     * factory.
     */
    private MessageHolder errors(MessageHolder errors)
    {
        if (errors != null)
            return errors;
        if (connection != null && connection.exceptions != null)
            return connection.exceptions;
        if (baseErrors == null)
            baseErrors = new MessageHolder(new BaseMessages(new BaseLocalMessages()), false);
        return baseErrors;
    }


    /**
     * A BigInteger counts as decimal, a Blob as binary and a Clob as string; any class not listed
     * gives 0.
     */
    private static int typeOf(Object obj)
    {
        if (obj == null) return 0;
        if (obj instanceof Byte) return 1;
        if (obj instanceof byte[] || obj instanceof Blob) return 2;
        if (obj instanceof Short) return 3;
        if (obj instanceof Integer) return 4;
        if (obj instanceof Long) return 5;
        if (obj instanceof Float) return 6;
        if (obj instanceof Double) return 7;
        if (obj instanceof BigDecimal || obj instanceof BigInteger) return 8;
        if (obj instanceof Boolean) return 9;
        if (obj instanceof String || obj instanceof Clob) return 10;
        if (obj instanceof Date) return 11;
        if (obj instanceof Time) return 12;
        if (obj instanceof Timestamp) return 13;
        if (obj instanceof InputStream) return 14;
        if (obj instanceof Reader) return 18;
        return 0;
    }


    /**
     * The held value as type code target; null stays null.
     */
    private Object convert(int target, MessageHolder errors) throws SQLException
    {
        // NULL gives null for every target, including targets the type could not reach.
        if (value == null)
            return null;
        try
        {
            switch (target)
            {
            // whole() drops the fraction. The exact conversions throw ArithmeticException when the
            // value is out of range, and the catch below turns that into 6005.
            case 1: return Byte.valueOf(whole(target, errors).byteValueExact());
            case 3: return Short.valueOf(whole(target, errors).shortValueExact());
            case 4: return Integer.valueOf(whole(target, errors).intValueExact());
            case 5: return Long.valueOf(whole(target, errors).longValueExact());
            // A float goes through BigDecimal, so a numeric string such as " 1.5 " works like a
            // held number.
            case 6: return Float.valueOf(decimal(target, errors).floatValue());
            case 7: return Double.valueOf(decimal(target, errors).doubleValue());
            case 8: return decimal(target, errors);
            case 9:
                if (value instanceof Boolean)
                    return value;
                // Only the words true and false, matched without case after trimming, are read as
                // text. Other strings must parse as numbers, where any value other than zero is
                // true, so "yes" fails with 6005.
                if (type == 10 && "true".equalsIgnoreCase(value.toString().trim()))
                    return Boolean.TRUE;
                if (type == 10 && "false".equalsIgnoreCase(value.toString().trim()))
                    return Boolean.FALSE;
                return Boolean.valueOf(decimal(target, errors).signum() != 0);
            case 10: return text(errors);
            case 11:
                // The date keeps the source's full milliseconds, including any time of day a
                // timestamp had.
                if (type == 13 || type == 11) return new Date(((java.util.Date) value).getTime());
                // Text must be in the JDBC date escape form; any other form throws
                // IllegalArgumentException, which becomes 6005.
                if (type == 10) return Date.valueOf(value.toString().trim());
                // Other source types leave the switch and fail with 6006.
                break;
            case 12:
                if (type == 13 || type == 12) return new Time(((java.util.Date) value).getTime());
                if (type == 10) return Time.valueOf(value.toString().trim());
                break;
            case 13:
                // A held timestamp is returned itself, not copied.
                if (type == 13) return value;
                if (type == 11 || type == 12) return new Timestamp(((java.util.Date) value).getTime());
                if (type == 10) return Timestamp.valueOf(value.toString().trim());
                break;
            case 2: return bytes(errors);
            case 14: return value instanceof InputStream ? value : new ByteArrayInputStream(bytes(errors));
            // A held Reader is returned as it is, so reading it affects every later getter on this
            // holder.
            case 18: return value instanceof Reader ? value : new StringReader(text(errors));
            }
        }
        catch (ArithmeticException e)
        {
            // The message shows the value as text. A NumberFormatException from parsing is an
            // IllegalArgumentException, so it lands in the next catch with the same code.
            throw errors(errors).newException(6005, new String[] {text(errors), typeNames[target]});
        }
        catch (IllegalArgumentException e)
        {
            throw errors(errors).newException(6005, new String[] {text(errors), typeNames[target]});
        }
        // Reached for a date or time target with an unsupported source type, and for any target
        // code that has no case.
        throw errors(errors).newException(6006, new String[] {typeNames[type], typeNames[target]});
    }


    private BigDecimal decimal(int target, MessageHolder errors) throws SQLException
    {
        if (value instanceof BigDecimal) return (BigDecimal) value;
        if (value instanceof BigInteger) return new BigDecimal((BigInteger) value);
        if (value instanceof Boolean) return ((Boolean) value).booleanValue() ? BigDecimal.ONE : BigDecimal.ZERO;
        // A float or double is read through its decimal string, so 0.1f gives 0.1 rather than the
        // binary value's long expansion.
        if (value instanceof Float || value instanceof Double) return new BigDecimal(value.toString());
        // The remaining numeric types (byte, short, int, long) are taken whole through longValue.
        if (value instanceof Number) return BigDecimal.valueOf(((Number) value).longValue());
        // Text is trimmed before parsing; unparsable text throws NumberFormatException, which
        // convert reports as 6005.
        if (type == 10 || type == 18) return new BigDecimal(text(errors).trim());
        throw errors(errors).newException(6006, new String[] {typeNames[type], typeNames[target]});
    }


    /**
     * Whole numbers drop their fraction; one too large for the target fails.
     */
    private BigDecimal whole(int target, MessageHolder errors) throws SQLException
    {
        // Rounds toward zero only; overflow is found later by the exact conversions in convert.
        return decimal(target, errors).setScale(0, RoundingMode.DOWN);
    }


    /**
     * Reading a stream or a LOB uses it up; the text or bytes read are held in its place.
     */
    private String text(MessageHolder errors) throws SQLException
    {
        // Reading a Reader or Clob consumes it, and the string read replaces the value so that
        // later calls see it. A Clob is read from position 1 for its whole length, cast to int.
        try
        {
            if (value instanceof Reader)
            {
                StringWriter writer = new StringWriter();
                ((Reader) value).transferTo(writer);
                value = writer.toString();
            }
            else if (value instanceof Clob)
                value = ((Clob) value).getSubString(1L, (int) ((Clob) value).length());
        }
        catch (IOException e)
        {
            throw errors(errors).createException(e);
        }
        // Plain form avoids an exponent, so 1E+3 gives "1000".
        if (value instanceof BigDecimal) return ((BigDecimal) value).toPlainString();
        if (value instanceof byte[] || value instanceof InputStream || value instanceof Blob)
        {
            // Binary values become hex over all their bytes; the stream or Blob is read first by
            // bytes().
            byte[] bytes = bytes(errors);
            return ByteConverter.toHexString(bytes, bytes.length);
        }
        return value.toString();
    }


    /**
     * Read whole like text(); an InputStream or Blob is replaced by its bytes. Strings are encoded
     * as UTF-8; other types fail with 6006 under the VARBINARY name.
     */
    private byte[] bytes(MessageHolder errors) throws SQLException
    {
        try
        {
            if (value instanceof InputStream)
            {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                ((InputStream) value).transferTo(out);
                value = out.toByteArray();
            }
            else if (value instanceof Blob)
                value = ((Blob) value).getBytes(1L, (int) ((Blob) value).length());
        }
        catch (IOException e)
        {
            throw errors(errors).createException(e);
        }
        if (value instanceof byte[]) return (byte[]) value;
        if (type == 10 || type == 18) return text(errors).getBytes(StandardCharsets.UTF_8);
        throw errors(errors).newException(6006, new String[] {typeNames[type], typeNames[2]});
    }


    /**
     * Reads the calendar fields of millis in the default time zone and rebuilds that wall-clock
     * time in the calendar's zone. The calendar is cloned and cleared, so the caller's calendar is
     * not changed. With a UTC calendar and a JVM at UTC+2, 10:00 local becomes 10:00 UTC, two
     * hours later.
     */
    private static long inZone(long millis, Calendar calendar)
    {
        Calendar local = Calendar.getInstance();
        local.setTimeInMillis(millis);
        Calendar zoned = (Calendar) calendar.clone();
        zoned.clear();
        zoned.set(local.get(Calendar.YEAR), local.get(Calendar.MONTH), local.get(Calendar.DAY_OF_MONTH),
            local.get(Calendar.HOUR_OF_DAY), local.get(Calendar.MINUTE), local.get(Calendar.SECOND));
        zoned.set(Calendar.MILLISECOND, local.get(Calendar.MILLISECOND));
        return zoned.getTimeInMillis();
    }
}
