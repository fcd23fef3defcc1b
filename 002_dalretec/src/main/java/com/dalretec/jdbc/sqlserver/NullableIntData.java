/*
 * Decodes a nullable integer column whose value is preceded by a length byte, and stores the
 * result in value and isNull. onToken reads and stores the value. onEnd consumes the same bytes
 * without storing them, so the stream stays aligned. onTokenAt always throws, because this type
 * reads only through the length-prefixed path.
 */
package com.dalretec.jdbc.sqlserver;

import com.dalretec.jdbc.sqlserver.tds.TdsMessage;
import com.dalretec.jdbc.mysqlbase.BaseConnection;
import com.dalretec.jdbc.sqlserverbase.FixedBaseData;
import com.dalretec.mysqlutil.LocalizedException;

import java.sql.SQLException;

/**
 * An int column (INTN) with its one-byte length: 0 for NULL, then 1, 2 or 4 bytes of value.
 */
public final class NullableIntData extends FixedBaseData implements PacketListener
{
    public NullableIntData(BaseConnection conn)
    {
        super(conn, 52);
    }

    public void onToken(TdsMessage msg) throws SQLException
    {
        try
        {
            TdsSession sess = msg.session;
            // Leading byte is the length of the value; zero means NULL
            short len = sess.readUnsignedByte();
            if ( len == 0 )
            {
                this.isNull = true;
                // Resets value so that a NULL row does not keep the previous row's number.
                this.value = 0;
                return;
            }
            this.isNull = false;
            if ( len == 1 )
            {
                // The read is unsigned, so a byte 0xFF gives 255, not -1.
                this.value = sess.readUnsignedByte();
            }
            else if ( len == 2 )
            {
                this.value = sess.readLittleEndianShort();
            }
            else
            {
                // Any nonzero length other than 1 or 2 reads four bytes here.
                this.value = sess.readIntLE();
            }
        }
        catch (LocalizedException e)
        {
            throw connection.getExceptions().createException(e);
        }
    }

    public void onTokenAt(TdsMessage msg, int len) throws SQLException
    {
        throw new SQLException("It is a development-time error to call 'readVariantData' on this BaseData object.", "HY000");
    }

    public void onEnd(TdsMessage msg) throws SQLException
    {
        try
        {
            TdsSession sess = msg.session;
            short len = sess.readUnsignedByte();
            // Skips len bytes, for example 2 for a two-byte value; a zero length means NULL, with
            // no value bytes to skip.
            if ( len != 0 )
            {
                sess.skipBytes(len);
            }
        }
        catch (LocalizedException e)
        {
            throw connection.getExceptions().createException(e);
        }
    }
}
