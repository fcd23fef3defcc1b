/*
 * Decodes a non-nullable four-byte integer column from the TDS stream into value. onToken reads it
 * as a little-endian int, onTokenAt ignores the length and delegates to onToken, and onEnd skips
 * the same four bytes. Session failures become SQLExceptions from the connection's factory.
 */
package com.dalretec.jdbc.sqlserver;

import com.dalretec.jdbc.sqlserver.tds.TdsMessage;
import com.dalretec.jdbc.mysqlbase.BaseConnection;
import com.dalretec.jdbc.mysqlbase.MessageHolder;
import com.dalretec.jdbc.sqlserverbase.FixedBaseData;
import com.dalretec.mysqlutil.LocalizedException;

import java.sql.SQLException;

public final class Int4Data extends FixedBaseData implements PacketListener
{
    public Int4Data(BaseConnection conn) 
    {
        super(conn, 51);
    }

    @Override
    public int getLength(MessageHolder exceptionFactory) throws SQLException
    {
        // The width is fixed, so no length byte precedes the value.
        return 4;
    }

    @Override
    public boolean isNull()
    {
        return false;
    }

    public void onToken(TdsMessage msg) throws SQLException
    {
        try
        {
            this.value = msg.session.readIntLE();
        }
        catch (LocalizedException e)
        {
            throw connection.getExceptions().createException(e);
        }
    }

    public void onEnd(TdsMessage msg) throws SQLException
    {
        try 
        {
            // Consumes the value without storing it, which keeps the stream aligned.
            msg.session.skipBytes(4);
        }
        catch (LocalizedException e)
        {
            throw connection.getExceptions().createException(e);
        }
    }

    public void onTokenAt(TdsMessage msg, int len) throws SQLException
    {
        onToken(msg);
    }
}
