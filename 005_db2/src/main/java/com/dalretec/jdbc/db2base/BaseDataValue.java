package com.dalretec.jdbc.db2base;

import com.dalretec.db2util.CcsidConverter;
import com.dalretec.jdbc.mysqlbase.BaseConnection;
import com.dalretec.jdbc.mysqlbase.MessageHolder;

import java.io.InputStream;
import java.sql.SQLException;
import java.sql.Time;
import java.util.Calendar;

/**
 * A value kept as the bytes of its text (a date, time or timestamp), dataLength of them in data;
 * the subclass reads them as the JDBC value asked for.
 */
public abstract class BaseDataValue extends DataValueBase
{
    private static String footprint = "$Revision: #1 $";

    public byte[] data;
    public int dataLength;
    public boolean isNull;
    public int typeCode;
    public boolean isStream;
    public InputStream stream;

    public BaseDataValue(BaseConnection connection, int typeCode, int capacity)
    {
        super(10, typeCode, connection);
        this.typeCode = typeCode;
        data = new byte[capacity];
    }

    public boolean isNull()
    {
        return isNull;
    }

    public abstract Time getTime(int idx, MessageHolder context) throws SQLException;

    public abstract Time getTime(int idx, Calendar calendar, MessageHolder context) throws SQLException;

    public abstract DateTimeValue getDateValue(int idx, MessageHolder context) throws SQLException;

    public abstract DateTimeValue getDateValue(int idx, Calendar calendar, MessageHolder context) throws SQLException;

    public abstract byte[] getBytes(int position, CcsidConverter encoder, MessageHolder context) throws SQLException;

    public abstract void setData(int type, Object data) throws SQLException;
}
