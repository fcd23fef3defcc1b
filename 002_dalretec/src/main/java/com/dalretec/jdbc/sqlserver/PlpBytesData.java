package com.dalretec.jdbc.sqlserver;

import com.dalretec.jdbc.mysqlbase.BaseConnection;
import com.dalretec.jdbc.sqlserver.tds.TdsMessage;
import com.dalretec.jdbc.sqlserverbase.BaseData;
import com.dalretec.jdbc.sqlserverbase.BaseImplConnection;
import com.dalretec.mysqlutil.LocalizedException;

import java.sql.SQLException;

/**
 * varbinary(max), internal code 78: the eight-byte total length (-1 for NULL) and the chunks, as
 * CharStreamData reads them, handed on as an input stream of their bytes rather than as text.
 */
public class PlpBytesData extends CharStreamData
{
    private static String footprint = "$Revision:   1.0.0.0  $";

    public PlpBytesData(BaseConnection connection)
    {
        super(connection, 78);
    }

    public BaseData readValue(TdsMessage msg, int token) throws SQLException
    {
        try {
            // Each call makes a new value object through the impl connection's createValue.
            BaseData d = ((BaseImplConnection) connection.implConnection).createValue();
            // The total length is eight bytes. Only -1 means NULL; any other total is passed to
            // the stream as an int.
            long len = msg.session.readLong();
            if (len == -1)
                d.setNull();
            else
                d.setValue(msg.session.getInputStream((int) len, true));
            return d;
        } catch (LocalizedException ex) {
            throw connection.getExceptions().createException(ex);
        }
    }
}
