/*
 * Reads a tinyint column for the TDS row reader. onToken stores the single unsigned byte, and
 * onTokenAt ignores its length argument because the width is fixed. onEnd skips that one byte when
 * the column is passed over unread.
 */
package com.dalretec.jdbc.sqlserver;

import com.dalretec.jdbc.mysqlbase.BaseConnection;
import com.dalretec.jdbc.sqlserver.tds.TdsMessage;
import com.dalretec.jdbc.sqlserverbase.FixedBaseData;
import com.dalretec.mysqlutil.LocalizedException;

import java.sql.SQLException;

/**
 * A tinyint column (INT1): one unsigned byte with no length prefix, never NULL.
 */
public final class TinyIntData extends FixedBaseData implements PacketListener
{
    private static String footprint = "$Revision:   1.0.0.0  $";

    public TinyIntData(BaseConnection conn)
    {
        super(conn, 55);
    }

    public void onToken(TdsMessage msg) throws SQLException
    {
        try
        {
            // readUnsignedByte yields 0 to 255, so the stored value is never negative.
            this.value = msg.session.readUnsignedByte();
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

    public void onEnd(TdsMessage msg) throws SQLException
    {
        try
        {
            msg.session.skipBytes(1);
        }
        catch (LocalizedException e)
        {
            throw connection.getExceptions().createException(e);
        }
    }
}
