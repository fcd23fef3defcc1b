package com.dalretec.jdbc.sqlserverbase;

import com.dalretec.jdbc.mysqlbase.BaseConnection;
import com.dalretec.jdbc.mysqlbase.MessageHolder;
import com.dalretec.sqlserverutil.Collation;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;

/**
 * Root of the column values: the owning connection, the internal type code and the NULL flag, and a
 * getter for each JDBC type. A getter the value cannot serve fails with message 6006; the numeric
 * getters all go through getBigDecimal, the string getter through getValue.
 */
public abstract class BaseData
{
    private static String footprint = "$Revision:   1.0.0.0  $";

    public BaseConnection connection;
    public int type;
    public boolean isNull;

    protected BaseData()
    {
    }

    protected BaseData(BaseConnection connection, int type)
    {
        this.connection = connection;
        this.type = type;
    }

    public boolean isNull()
    {
        return isNull;
    }

    public void setNull()
    {
        isNull = true;
    }

    public void setNull(int length) throws SQLException
    {
        setNull();
    }

    public void clear()
    {
        isNull = true;
    }

    public boolean isLongData()
    {
        return false;
    }

    public boolean isPacketSplit()
    {
        return false;
    }

    /** A deep copy of this value. */
    public BaseData duplicate() throws SQLException
    {
        throw cannotConvert(null, "a copy");
    }

    /** Copies the NULL flag of data; subclasses copy their own state. */
    public void copyFrom(BaseData data) throws SQLException
    {
        isNull = data.isNull;
    }

    public void writeValue(TdsValueWriter writer) throws SQLException
    {
        throw cannotConvert(null, "a stored value");
    }

    public void readFrom(TdsValueReader reader) throws SQLException
    {
        throw cannotConvert(null, "a stored value");
    }

    /** The value as the Java object getObject returns; null for NULL. */
    public Object getValue() throws SQLException
    {
        throw cannotConvert(null, "Object");
    }

    /** Message 6006: this value cannot be read as target. */
    protected SQLException cannotConvert(MessageHolder exceptions, String target)
    {
        String[] args = { getClass().getSimpleName(), target };
        if (exceptions == null && connection != null)
            exceptions = connection.getExceptions();
        if (exceptions != null)
            return exceptions.newException(6006, args);
        return new SQLException(args[0] + " -> " + target, "HY000", 6006);
    }

    public BigDecimal getBigDecimal(MessageHolder exceptions) throws SQLException
    {
        if (isNull) return null;
        Object value = getValue();
        if (value instanceof Number)
            return new BigDecimal(value.toString());
        if (value instanceof String) {
            try {
                return new BigDecimal(((String) value).trim());
            } catch (NumberFormatException e) {
                throw exceptions != null ? exceptions.newException(6005, new String[] { (String) value, "BigDecimal" })
                                         : cannotConvert(null, "BigDecimal");
            }
        }
        throw cannotConvert(exceptions, "BigDecimal");
    }

    public boolean getBoolean(MessageHolder exceptions) throws SQLException
    {
        if (isNull) return false;
        return getBigDecimal(exceptions).signum() != 0;
    }

    public byte getByte(MessageHolder exceptions) throws SQLException
    {
        if (isNull) return 0;
        return getBigDecimal(exceptions).byteValue();
    }

    public short getShort(MessageHolder exceptions) throws SQLException
    {
        if (isNull) return 0;
        return getBigDecimal(exceptions).shortValue();
    }

    public int getInt(MessageHolder exceptions) throws SQLException
    {
        if (isNull) return 0;
        return getBigDecimal(exceptions).intValue();
    }

    public long getLong(MessageHolder exceptions) throws SQLException
    {
        if (isNull) return 0L;
        return getBigDecimal(exceptions).longValue();
    }

    public float getFloat(MessageHolder exceptions) throws SQLException
    {
        if (isNull) return 0F;
        return getBigDecimal(exceptions).floatValue();
    }

    public double getDouble(MessageHolder exceptions) throws SQLException
    {
        if (isNull) return 0D;
        return getBigDecimal(exceptions).doubleValue();
    }

    /** Length of the value in bytes or characters. */
    public int getLength(MessageHolder exceptions) throws SQLException
    {
        throw cannotConvert(exceptions, "a length");
    }

    /** The value as text, cut to limit characters unless limit is -1. */
    public String getString(int limit, MessageHolder exceptions) throws SQLException
    {
        if (isNull) return null;
        String text = getString();
        if (limit != -1 && text.length() > limit)
            text = text.substring(0, limit);
        return text;
    }

    /** The value as text. */
    public String getString() throws SQLException
    {
        Object value = getValue();
        return value == null ? null : value.toString();
    }

    public byte[] getBytes(int limit, Collation collation, MessageHolder exceptions) throws SQLException
    {
        if (isNull) return null;
        throw cannotConvert(exceptions, "byte[]");
    }

    public Reader getCharacterStream(int limit, BaseConnection connection, MessageHolder exceptions) throws SQLException
    {
        if (isNull) return null;
        return new java.io.StringReader(getString(limit, exceptions));
    }

    public Reader getCharacterStreamChecked(int limit, BaseConnection connection, MessageHolder exceptions, boolean round) throws SQLException
    {
        return getCharacterStream(limit, connection, exceptions);
    }

    public InputStream getBinaryStream(int limit, BaseConnection connection, MessageHolder exceptions) throws SQLException
    {
        if (isNull) return null;
        return new java.io.ByteArrayInputStream(getBytes(limit, null, exceptions));
    }

    public InputStream getBinaryStreamChecked(int limit, BaseConnection connection, MessageHolder exceptions, boolean round) throws SQLException
    {
        return getBinaryStream(limit, connection, exceptions);
    }

    public Date getDate(int scale, MessageHolder exceptions) throws SQLException
    {
        return getDateCalendar(scale, Calendar.getInstance(), exceptions);
    }

    public Date getDateCalendar(int scale, Calendar calendar, MessageHolder exceptions) throws SQLException
    {
        if (isNull) return null;
        throw cannotConvert(exceptions, "Date");
    }

    public Time getTime(int scale, MessageHolder exceptions) throws SQLException
    {
        return getTimeCalendar(scale, Calendar.getInstance(), exceptions);
    }

    public Time getTimeCalendar(int scale, Calendar calendar, MessageHolder exceptions) throws SQLException
    {
        if (isNull) return null;
        throw cannotConvert(exceptions, "Time");
    }

    public CalendarDate getTimestamp(int scale, MessageHolder exceptions) throws SQLException
    {
        return getTimestampCalendar(scale, Calendar.getInstance(), exceptions);
    }

    public CalendarDate getTimestampCalendar(int scale, Calendar calendar, MessageHolder exceptions) throws SQLException
    {
        if (isNull) return null;
        throw cannotConvert(exceptions, "Timestamp");
    }

    public Timestamp getTimestamp(MessageHolder exceptions) throws SQLException
    {
        CalendarDate date = getTimestamp(-1, exceptions);
        return date == null ? null : date.toTimestamp();
    }

    public void setInt(int value) throws SQLException
    {
        throw cannotConvert(null, "an int parameter");
    }

    public void setShort(short value) throws SQLException
    {
        setInt(value);
    }

    public void setBoolean(boolean value) throws SQLException
    {
        throw cannotConvert(null, "a boolean parameter");
    }

    public void setString(String value) throws SQLException
    {
        throw cannotConvert(null, "a String parameter");
    }

    public void setBigDecimal(BigDecimal value) throws SQLException
    {
        throw cannotConvert(null, "a BigDecimal parameter");
    }

    public void setObject(int targetSqlType, Object value) throws SQLException
    {
        throw cannotConvert(null, "an Object parameter");
    }

    /** Makes the value a character stream read from reader. */
    public void setReader(Reader reader) throws SQLException
    {
        throw cannotConvert(null, "a character stream");
    }

    /** Makes the value the given object (a byte stream for the large binary values). */
    public void setValue(Object value) throws SQLException
    {
        throw cannotConvert(null, "a stream");
    }
}
