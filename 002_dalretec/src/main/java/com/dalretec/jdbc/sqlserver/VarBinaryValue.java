/*
 * Buffers a column value that has a one-byte length prefix, where a length of zero means NULL.
 * onToken stores the bytes in the inherited data buffer, and onEnd skips them. duplicate copies
 * the bytes and the NULL state into a new instance. onTokenAt always throws an SQLException with
 * state HY000.
 */
package com.dalretec.jdbc.sqlserver;

import com.dalretec.jdbc.sqlserver.tds.TdsMessage;
import com.dalretec.jdbc.sqlserverbase.BaseData;
import com.dalretec.jdbc.mysqlbase.BaseConnection;
import com.dalretec.mysqlutil.LocalizedException;

import java.sql.SQLException;

public class VarBinaryValue extends DateTimeValue implements PacketListener {
    public VarBinaryValue(BaseConnection connection) {
        super(connection, 158);
        // The value starts out non-null, and only an onToken that reads a zero length changes the
        // flag.
        isNull = false;
    }

    @Override
    public BaseData duplicate() throws SQLException {
        VarBinaryValue v = new VarBinaryValue(connection);
        if (isNull)
            v.isNull = true;
        else {
            v.isNull = false;
            v.length = length;
            // Only the first length bytes are copied. A NULL source copies no data, so the new
            // buffer keeps whatever its constructor gave it.
            System.arraycopy(data, 0, v.data, 0, length);
        }
        return v;
    }

    // This buffers a single piece of SQLData
    public void onToken(TdsMessage tdsMessage) throws SQLException {
        try {
            TdsSession input = tdsMessage.session;
            // A zero length changes only isNull. The data and length from the previous row are
            // left as they were.
            int len = input.readUnsignedByte();
            if (len != 0) {
                input.readBytes(data, 0, len);
                length = len;
                isNull = false;
            } else
                isNull = true;
        } catch (LocalizedException e) {
            throw connection.getExceptions().createException(e);
        }
    }

    public void onEnd(TdsMessage tdsMessage) throws SQLException {
        try {
            TdsSession input = tdsMessage.session;
            int len = input.readUnsignedByte();
            if (len != 0)
                input.skipBytes(len);
        } catch (LocalizedException e) {
            throw connection.getExceptions().createException(e);
        }
    }

    public void onTokenAt(TdsMessage tdsMessage, int len) throws SQLException {
        // Any call to this method fails, so values of this class can only be read through onToken.
        throw new SQLException("It is a development-time error to call 'readVariantData' on this BaseData object.", "HY000");
    }
}
