package com.dalretec.jdbc.sqlserver;

import com.dalretec.jdbc.sqlserver.tds.TdsMessage;
import com.dalretec.jdbc.sqlserverbase.AbstractValue;
import com.dalretec.jdbc.sqlserverbase.BaseConnection;
import com.dalretec.sqlserverutil.DriverException;

import java.sql.SQLException;

/**
 * Fixed eight-byte variant that never reads a NULL marker.
 */
public class DateTimeValue2 extends DateTimeValue implements PacketListener {
    public DateTimeValue2(BaseConnection connection) {
        super(connection, 152);
        nullFlag = false;
    }

    @Override
    public AbstractValue copy() throws SQLException {
        DateTimeValue2 v = new DateTimeValue2(connection);
        v.nullFlag = false;
        v.length = this.length;
        System.arraycopy(this.bytes, 0, v.bytes, 0, this.length);
        return v;
    }

    // This buffers a single piece of SQLData
    public void onToken(TdsMessage tdsMessage) throws SQLException {
        try {
            TdsSession input = tdsMessage.input;
            // There is no length prefix; the value is always exactly eight bytes.
            input.readBytes(bytes, 0, 8);
            length = 8;
            nullFlag = false;
        } catch (DriverException e) {
            throw connection.getExceptions().convert(e);
        }
    }

    /**
     * Skips the same eight bytes to keep the stream aligned.
     */
    public void onEnd(TdsMessage tdsMessage) throws SQLException {
        try {
            TdsSession input = tdsMessage.input;
            input.skip(8);
        } catch (DriverException e) {
            throw connection.getExceptions().convert(e);
        }
    }

    public void onTokenAt(TdsMessage tdsMessage, int len) throws SQLException {
        // len is ignored because the width is fixed.
        onToken(tdsMessage);
    }
}
