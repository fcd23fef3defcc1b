package com.dalretec.jdbc.sqlserver;

import com.dalretec.jdbc.sqlserver.tds.TdsMessage;
import com.dalretec.jdbc.sqlserverbase.BaseConnection;
import com.dalretec.jdbc.sqlserverbase.BaseNullableValue;
import com.dalretec.sqlserverutil.DriverException;

import java.sql.SQLException;

public class VariantIntValue extends BaseNullableValue implements PacketListener {
    public VariantIntValue(BaseConnection connection) {
        super(connection, 72);
    }

    /**
     * A prefix byte of 0 means NULL. Any other prefix is followed by one byte, which is read as
     * the value.
     */
    public void onToken(TdsMessage tdsMessage) throws SQLException {
        try {
            TdsSession input = tdsMessage.input;
            if (input.readUnsignedByte() == 0) {
                nullFlag = true;
                // Reset so a NULL row does not carry over the previous value.
                value = 0;
            } else {
                nullFlag = false;
                value = input.readByte();
            }
        } catch (DriverException e) {
            throw connection.getExceptions().convert(e);
        }
    }

    public void onTokenAt(TdsMessage tdsMessage, int offset) throws SQLException {
        throw new SQLException("It is a development-time error to call 'readVariantData' on this BaseData object.", "HY000");
    }

    /**
     * Skips as many bytes as the prefix states, while onToken reads exactly one. The two agree
     * when the prefix is 1.
     */
    public void onEnd(TdsMessage tdsMessage) throws SQLException {
        try {
            TdsSession input = tdsMessage.input;
            short mt = input.readUnsignedByte();
            if (mt != 0)
                input.skip(mt);
        } catch (DriverException e) {
            throw connection.getExceptions().convert(e);
        }
    }
}
