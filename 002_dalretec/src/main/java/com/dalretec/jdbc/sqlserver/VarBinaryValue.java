package com.dalretec.jdbc.sqlserver;

import com.dalretec.jdbc.sqlserver.tds.TdsMessage;
import com.dalretec.jdbc.sqlserverbase.AbstractValue;
import com.dalretec.jdbc.sqlserverbase.BaseConnection;
import com.dalretec.sqlserverutil.DriverException;

import java.sql.SQLException;

/**
 * One-byte length prefix followed by the data. A prefix of 0 marks NULL.
 */
public class VarBinaryValue extends DateTimeValue implements PacketListener {
    public VarBinaryValue(BaseConnection connection) {
        super(connection, 158);
        nullFlag = false;
    }

    @Override
    public AbstractValue copy() throws SQLException {
        VarBinaryValue v = new VarBinaryValue(connection);
        if (nullFlag)
            v.nullFlag = true;
        else {
            v.nullFlag = false;
            v.length = length;
            System.arraycopy(bytes, 0, v.bytes, 0, length);
        }
        return v;
    }

    // This buffers a single piece of SQLData
    public void onToken(TdsMessage tdsMessage) throws SQLException {
        try {
            TdsSession input = tdsMessage.input;
            // A zero length changes only nullFlag. The bytes and length from the previous row are
            // left as they were.
            int len = input.readUnsignedByte();
            if (len != 0) {
                input.readBytes(bytes, 0, len);
                length = len;
                nullFlag = false;
            } else
                nullFlag = true;
        } catch (DriverException e) {
            throw connection.getExceptions().convert(e);
        }
    }

    /**
     * Skips the payload without storing it, so the stream stays aligned.
     */
    public void onEnd(TdsMessage tdsMessage) throws SQLException {
        try {
            TdsSession input = tdsMessage.input;
            int len = input.readUnsignedByte();
            if (len != 0)
                input.skip(len);
        } catch (DriverException e) {
            throw connection.getExceptions().convert(e);
        }
    }

    /**
     * Always throws, because this value is read only through the prefixed onToken path.
     */
    public void onTokenAt(TdsMessage tdsMessage, int len) throws SQLException {
        throw new SQLException("It is a development-time error to call 'readVariantData' on this BaseData object.", "HY000");
    }
}
