package com.dalretec.jdbc.db2base;

import com.dalretec.db2util.CcsidConverter;
import com.dalretec.jdbc.mysqlbase.BaseConnection;
import com.dalretec.jdbc.mysqlbase.MessageHolder;
import com.dalretec.jdbc.mysqlbase.ResultValue;
import com.dalretec.jdbc.mysqlbase.ValueHolder;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;

/**
 * One DB2 column or parameter value: a ResultValue that knows the holder type it was made for,
 * so a NULL keeps that type. The type handlers get one from the connection's DataValueFactory
 * and fill it with setValue or setNull.
 */
public class DataValue extends ResultValue
{
    private static String footprint = "$Revision: #1 $";

    /** ValueHolder type code: 2 bytes, 3 short, 4 int, 5 long, 6 float, 7 double, 8 decimal, 10 string, ... */
    public int holderType;
    private int valueType;

    public DataValue(int holderType, BaseConnection connection)
    {
        super(connection);
        this.holderType = holderType;
    }

    /** The holder's type follows the object (byte[] and Blob 2, String and Clob 10, ...). */
    public void setValue(Object value) throws SQLException
    {
        setObject(value);
        valueType = 0;
    }

    /**
     * The value is converted to the holder type given. A type the holder does not convert to
     * (16 a lengthed stream, 20 a locator, ...) is kept beside the object, which is held as it is.
     */
    public void setValue(int type, Object value) throws SQLException
    {
        if (type > 0 && type < 19 && ValueHolder.getTypeName(type) != null)
        {
            setObjectOfType(type, value);
            valueType = 0;
        }
        else
        {
            setObject(value);
            valueType = value == null ? 0 : type;
        }
    }

    /** The type given to setValue(int, Object), else the holder's. */
    public int getValueType()
    {
        return valueType != 0 ? valueType : super.getValueType();
    }

    public void setNull() throws SQLException
    {
        setNull(holderType);
    }

    public void setNull(int type) throws SQLException
    {
        super.setNull(type);
        valueType = 0;
    }

    /** At most max characters; -1 for all of them. */
    public String getString(int max, MessageHolder errors) throws SQLException
    {
        return getStringAt(max < 0 ? Integer.MAX_VALUE : max, errors);
    }

    /** At most max bytes; -1 for all of them. */
    public byte[] getBytes(int max, MessageHolder errors) throws SQLException
    {
        return getBytesRef(max < 0 ? Integer.MAX_VALUE : max, errors);
    }

    /** The value converted to the java.sql.Types type sqlType. */
    public Object getObject(int sqlType, MessageHolder errors) throws SQLException
    {
        return getObjectWithType(sqlType, 0, null, errors);
    }

    /**
     * The value as a character stream: a held Reader (a DrdaLengthedReader for a stream
     * parameter) as it is, any other value as its text. The encoding is the connection's code
     * page, which a value held as chars does not need.
     */
    public Reader getStream(int max, Object encoding, MessageHolder errors) throws SQLException
    {
        Object held = getObject();
        if (held instanceof Reader)
            return (Reader) held;
        return getCharStreamAt(max < 0 ? Integer.MAX_VALUE : max, null, errors);
    }

    /** A held InputStream (a DrdaLengthedStream for a stream parameter) as it is, else the bytes. */
    public InputStream getBinaryStream(int max, Object encoding, MessageHolder errors) throws SQLException
    {
        Object held = getObject();
        if (held instanceof InputStream)
            return (InputStream) held;
        byte[] bytes = getBytes(max, errors);
        return bytes == null ? null : new ByteArrayInputStream(bytes);
    }

    /** A held InputStream as it is, else the text in ASCII. */
    public InputStream getAsciiStream(int max, Object encoding, MessageHolder errors) throws SQLException
    {
        return textStream(max, errors, false);
    }

    /** A held InputStream as it is, else the text in UTF-16 (big-endian), as JDBC's Unicode stream. */
    public InputStream getUnicodeStream(int max, Object encoding, MessageHolder errors) throws SQLException
    {
        return textStream(max, errors, true);
    }

    private InputStream textStream(int max, MessageHolder errors, boolean unicode) throws SQLException
    {
        Object held = getObject();
        if (held instanceof InputStream)
            return (InputStream) held;
        String text = getString(max, errors);
        return text == null ? null : new ByteArrayInputStream(text.getBytes(unicode ? StandardCharsets.UTF_16BE : StandardCharsets.US_ASCII));
    }

    /** The text in the server's encoding, as a LOB parameter is sent. */
    public static byte[] convert(String text, CcsidConverter converter, MessageHolder errors) throws SQLException
    {
        return text == null ? null : converter.encode(text);
    }
}
