package com.dalretec.jdbc.db2base;

import com.dalretec.db2util.CcsidConverter;
import com.dalretec.jdbc.mysqlbase.BaseConnection;

import java.sql.SQLException;
import java.sql.Timestamp;

/**
 * A timestamp value made from the text a DB2 server sends, yyyy-mm-dd-hh.mm.ss with a fraction of
 * scale digits after a further '.'.
 */
public class CharValue extends DataValue
{
    private static String footprint = "$Revision: #1 $";

    public CharValue()
    {
        this(null);
    }

    public CharValue(BaseConnection connection)
    {
        super(13, connection);
    }

    /** Holds the text in buf, decoded with conv, as a Timestamp. */
    public void init(byte[] buf, CcsidConverter conv, int scale) throws SQLException
    {
        init(buf, conv, scale, false);
    }

    /**
     * The text is 19 characters for scale 0, else 20 plus scale. With keepText it is held as
     * sent; else as a Timestamp, whose fraction keeps at most 9 digits.
     */
    public void init(byte[] buf, CcsidConverter conv, int scale, boolean keepText) throws SQLException
    {
        int length = Math.min(scale == 0 ? 19 : 20 + scale, buf.length);
        String text = conv.decode(buf, 0, length);
        if (keepText)
        {
            setValue(text);
            return;
        }
        // 2024-01-31-13.45.10.123456 in the JDBC form 2024-01-31 13:45:10.123456
        StringBuilder jdbc = new StringBuilder(text.length() > 29 ? text.substring(0, 29) : text);
        jdbc.setCharAt(10, ' ');
        jdbc.setCharAt(13, ':');
        jdbc.setCharAt(16, ':');
        setValue(Timestamp.valueOf(jdbc.toString()));
    }
}
