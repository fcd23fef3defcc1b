/*
 * Holds one column or parameter value for a connection. A ValueHolder stores the typed value, next
 * to its position, type id, name, calendar, character set and raw text. The typed setters reuse
 * the holder when its type code matches and otherwise create a new one, and every setter marks the
 * value as set. Getters pass straight to the holder, with the date and time ones adding the stored
 * position. getObject is the only value getter that handles a missing holder, so callers must
 * check isNull first.
 */
package com.dalretec.jdbc.mysqlbase;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.util.Calendar;

public class ResultValue
{

    public ResultValue(BaseConnection connection)
    {
        // Defaults are position Integer.MAX_VALUE and typeId -1 until a caller assigns them.
        position = Integer.MAX_VALUE;
        typeId = -1;
        rawString = null;
        this.connection = connection;
        valueSet = false;
    }

    public ResultValue(int fieldPosition, int fieldTypeId, BaseConnection connection)
    {
        position = Integer.MAX_VALUE;
        typeId = -1;
        rawString = null;
        this.connection = connection;
        // The defaults above are overwritten by the given position and type id.
        position = fieldPosition;
        typeId = fieldTypeId;
        valueSet = false;
    }

    public ResultValue(ResultValue source, BaseConnection connection)
        throws SQLException
    {
        position = Integer.MAX_VALUE;
        typeId = -1;
        rawString = null;
        this.connection = connection;
        // A holder of the source's type is made first; copyFrom then fills it, or drops it when
        // the source reads as null.
        valueHolder = ValueHolder.create(source.getValueType(), connection);
        copyFrom(source, connection);
    }

    public void copyFrom(ResultValue resultvalue, BaseConnection connection)
        throws SQLException
    {
        // isNull is also true when no value was set, so an unset source leaves this object with no
        // holder.
        if(resultvalue.isNull())
            valueHolder = null;
        else
        {
            // The holder is reused only for the same value type; otherwise a new one is created
            // against this object's own connection.
            if(valueHolder == null || valueHolder.getType() != resultvalue.getValueType())
                valueHolder = ValueHolder.create(resultvalue.getValueType(), this.connection);
            // The value moves through the holder's copyFrom instead of this object taking over the
            // source's holder.
            valueHolder.copyFrom(resultvalue.valueHolder);
        }
        // Metadata and the set flag are copied whether or not the value was null.
        position = resultvalue.position;
        typeId = resultvalue.typeId;
        calendar = resultvalue.calendar;
        columnName = resultvalue.columnName;
        valueSet = resultvalue.valueSet;
        rawString = resultvalue.rawString;
    }

    public Time getTime(MessageHolder messageholder)
        throws SQLException
    {
        return valueHolder.getTime(position, messageholder);
    }

    public Date getDate(MessageHolder messageholder)
        throws SQLException
    {
        return valueHolder.getDate(position, messageholder);
    }

    public ValueRef getValueRef(MessageHolder messageholder)
        throws SQLException
    {
        return valueHolder.getValueRef(position, messageholder);
    }

    public com.dalretec.mysqlutil.CharsetInfo getEncoding()
    {
        // An explicit charsetInfo wins. Otherwise the name is looked up on every call, and a name
        // that fails lookup yields null rather than an exception.
        com.dalretec.mysqlutil.CharsetInfo charsetinfo = null;
        if(charsetInfo != null)
            charsetinfo = charsetInfo;
        else
        if(charsetName != null)
            try
            {
                charsetinfo = com.dalretec.mysqlutil.CharsetInfo.forName(charsetName);
            }
            catch(com.dalretec.mysqlutil.LocalizedException localizedexception) { }
        return charsetinfo;
    }

    public int getValueType()
    {
        // Reports 0 when no holder exists, for instance after copying a null value.
        if(valueHolder == null)
            return 0;
        else
            return valueHolder.getType();
    }

    public boolean isNull()
    {
        // After clearValueSet the holder is still kept, but this reports true.
        if(valueSet && valueHolder != null)
            return valueHolder.isNull();
        else
            return true;
    }

    public boolean isValueSet()
    {
        return valueSet;
    }

    public void clearValueSet()
    {
        // Only the flag changes; the holder and its value stay until the next setter.
        valueSet = false;
    }

    public void setNull(int type)
        throws SQLException
    {
        // With the same type, the holder is kept and cleared, so a later setter of that type
        // reuses it. With another type, the holder is dropped. Either way, isNull then reports
        // true.
        if(valueHolder != null)
            if(valueHolder.getType() == type)
                valueHolder.clearValue();
            else
                valueHolder = null;
        valueSet = true;
    }

    public ValueHolder getValueHolder()
    {
        return valueHolder;
    }

    public void setObject(Object obj)
        throws SQLException
    {
        // A null object clears an existing holder but keeps it and its type. A non-null object
        // builds a holder from the object only when none exists; otherwise it goes to the existing
        // holder's setObject.
        if(obj == null)
        {
            if(valueHolder != null)
                valueHolder.clearValue();
        } else
        if(valueHolder == null)
            valueHolder = ValueHolder.create(obj, connection);
        else
            valueHolder.setObject(obj);
        valueSet = true;
    }

    public void setObjectOfType(int type, Object obj)
        throws SQLException
    {
        // Null input follows the setNull rule. Non-null input reuses the holder only when its type
        // code equals type.
        if(obj == null)
        {
            if(valueHolder != null)
                if(valueHolder.getType() == type)
                    valueHolder.clearValue();
                else
                    valueHolder = null;
        } else
        if(valueHolder != null && valueHolder.getType() == type)
            valueHolder.setObjectOfType(type, obj);
        else
            valueHolder = ValueHolder.create(type, obj, connection);
        valueSet = true;
    }

    public void setValueHolder(ValueHolder holder)
        throws SQLException
    {
        // The given holder is stored itself, not copied, so changes through either reference are
        // shared.
        valueHolder = holder;
        valueSet = true;
    }

    public ValueDescriptor getRawValue(int i, RawValueSource rawvaluesource)
        throws SQLException
    {
        return valueHolder.getRawValue(i, rawvaluesource);
    }

    public InputStream getBinaryStream()
        throws SQLException
    {
        return valueHolder.getBinaryStream();
    }

    public BigDecimal getBigDecimalAt(int i, MessageHolder messageholder)
        throws SQLException
    {
        return valueHolder.getBigDecimal(i, messageholder);
    }

    public BigDecimal getBigDecimal(MessageHolder messageholder)
        throws SQLException
    {
        return valueHolder.getBigDecimal(messageholder);
    }

    public InputStream getAsciiStream()
        throws SQLException
    {
        return valueHolder.getAsciiStream();
    }

    public Blob getBlob(BaseConnection connection, MessageHolder messageholder)
        throws SQLException
    {
        return valueHolder.getBlob(connection, messageholder);
    }

    public Blob getBlobValue()
        throws SQLException
    {
        return valueHolder.getBlobValue();
    }

    public boolean getBoolean(MessageHolder messageholder)
        throws SQLException
    {
        return valueHolder.getBoolean(messageholder);
    }

    public boolean getRawBoolean()
        throws SQLException
    {
        return valueHolder.getRawBoolean();
    }

    public void setBoolean(boolean flag)
        throws SQLException
    {
        // Code 9 is the type this class uses for booleans; a holder of any other type is replaced,
        // not converted.
        if(valueHolder == null || valueHolder.getType() != 9)
            valueHolder = ValueHolder.create(9, connection);
        valueHolder.setBoolean(flag);
        valueSet = true;
    }

    public byte getByte(MessageHolder messageholder)
        throws SQLException
    {
        return valueHolder.getByte(messageholder);
    }

    public void setByte(byte byte0)
        throws SQLException
    {
        // The same rule applies with code 1 for bytes.
        if(valueHolder == null || valueHolder.getType() != 1)
            valueHolder = ValueHolder.create(1, connection);
        valueHolder.setByte(byte0);
        valueSet = true;
    }

    public byte[] getBytesRef(int i, MessageHolder messageholder)
        throws SQLException
    {
        // A null charset is passed, so the holder chooses the encoding itself.
        return valueHolder.getBytesWithEncoding(i, null, messageholder);
    }

    public byte[] getBytesWithEncoding(int i, com.dalretec.mysqlutil.CharsetInfo charsetinfo, MessageHolder messageholder)
        throws SQLException
    {
        return valueHolder.getBytesWithEncoding(i, charsetinfo, messageholder);
    }

    public byte[] getBytes()
        throws SQLException
    {
        return valueHolder.getBytes();
    }

    public Reader getCharStreamAt(int i, BaseConnection connection, MessageHolder messageholder)
        throws SQLException
    {
        return valueHolder.getCharStreamAt(i, connection, messageholder);
    }

    public Reader getCharacterStream()
        throws SQLException
    {
        return valueHolder.getCharacterStream();
    }

    public Clob getClob(BaseConnection connection, MessageHolder messageholder)
        throws SQLException
    {
        return valueHolder.getClob(connection, messageholder);
    }

    public Clob getClobValue()
        throws SQLException
    {
        return valueHolder.getClobValue();
    }

    public Date getDateWithCalendar(Calendar calendar, MessageHolder messageholder)
        throws SQLException
    {
        return valueHolder.getDateWithCalendar(position, calendar, messageholder);
    }

    public Date getDateValue()
        throws SQLException
    {
        return valueHolder.getDateValue();
    }

    public double getDouble(MessageHolder messageholder)
        throws SQLException
    {
        return valueHolder.getDouble(messageholder);
    }

    public void setDouble(double d)
        throws SQLException
    {
        // Code 7 for doubles, with the same replace-on-mismatch rule as setBoolean.
        if(valueHolder == null || valueHolder.getType() != 7)
            valueHolder = ValueHolder.create(7, connection);
        valueHolder.setDouble(d);
        valueSet = true;
    }

    public float getFloat(MessageHolder messageholder)
        throws SQLException
    {
        return valueHolder.getFloat(messageholder);
    }

    public void setFloat(float f)
        throws SQLException
    {
        // Code 6 for floats.
        if(valueHolder == null || valueHolder.getType() != 6)
            valueHolder = ValueHolder.create(6, connection);
        valueHolder.setFloat(f);
        valueSet = true;
    }

    public int getInt(MessageHolder messageholder)
        throws SQLException
    {
        return valueHolder.getInt(messageholder);
    }

    public void setInt(int i)
        throws SQLException
    {
        // Code 4 for ints.
        if(valueHolder == null || valueHolder.getType() != 4)
            valueHolder = ValueHolder.create(4, connection);
        valueHolder.setInt(i);
        valueSet = true;
    }

    public long getLong(MessageHolder messageholder)
        throws SQLException
    {
        return valueHolder.getLong(messageholder);
    }

    public void setLong(long l)
        throws SQLException
    {
        // Code 5 for longs.
        if(valueHolder == null || valueHolder.getType() != 5)
            valueHolder = ValueHolder.create(5, connection);
        valueHolder.setLong(l);
        valueSet = true;
    }

    public Object getObject()
        throws SQLException
    {
        // A missing holder reads as a null object instead of failing.
        if(valueHolder == null)
            return null;
        else
            return valueHolder.getObject();
    }

    public Object getObjectWithType(int i, int j, BaseConnection connection, MessageHolder messageholder)
        throws SQLException
    {
        return valueHolder.getObjectWithType(i, j, position, connection, messageholder);
    }

    public short getShort(MessageHolder messageholder)
        throws SQLException
    {
        return valueHolder.getShort(messageholder);
    }

    public void setShort(short word0)
        throws SQLException
    {
        // Code 3 for shorts.
        if(valueHolder == null || valueHolder.getType() != 3)
            valueHolder = ValueHolder.create(3, connection);
        valueHolder.setShort(word0);
        valueSet = true;
    }

    public String getStringAt(int i, MessageHolder messageholder)
        throws SQLException
    {
        return valueHolder.getStringAt(i, messageholder);
    }

    public String getString()
        throws SQLException
    {
        return valueHolder.getString();
    }

    public Time getTimeWithCalendar(Calendar calendar, MessageHolder messageholder)
        throws SQLException
    {
        return valueHolder.getTimeWithCalendar(position, calendar, messageholder);
    }

    public ValueRef getValueRefWithCalendar(Calendar calendar, MessageHolder messageholder)
        throws SQLException
    {
        return valueHolder.getValueRefWithCalendar(position, calendar, messageholder);
    }

    public InputStream getUnicodeStream()
        throws SQLException
    {
        return valueHolder.getUnicodeStream();
    }

    private static String footprint = "$Revision:   3.16.1.5  $";
    private BaseConnection connection;
    /**
     * Null until something is set or copied; the typed setters replace it on a type mismatch.
     */
    private ValueHolder valueHolder;
    /**
     * True once a setter, setNull or copyFrom has given this object a value; isNull reads true
     * while it is false.
     */
    private boolean valueSet;
    public int position;
    public int typeId;
    public String columnName;
    public Calendar calendar;
    public com.dalretec.mysqlutil.CharsetInfo charsetInfo;
    public String charsetName;
    public String rawString;

}
