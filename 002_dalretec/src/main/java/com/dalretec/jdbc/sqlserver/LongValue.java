/*
 * Holds an eight-byte integer column read from a TDS session through readLong and never reports it
 * as NULL. onToken and onTokenAt store it in the inherited value field, and onEnd skips the same
 * eight bytes. getLong returns the stored value without any conversion or error check.
 */
package com.dalretec.jdbc.sqlserver;

import com.dalretec.jdbc.sqlserver.tds.TdsMessage;
import com.dalretec.jdbc.mysqlbase.BaseConnection;
import com.dalretec.jdbc.sqlserverbase.BaseFixedValue;
import com.dalretec.jdbc.mysqlbase.MessageHolder;
import com.dalretec.mysqlutil.LocalizedException;

import java.sql.SQLException;

public class LongValue extends BaseFixedValue implements PacketListener {
    public LongValue(BaseConnection connection) {
        super(connection, 59);
    }

    public void onToken(TdsMessage tdsMessage) throws SQLException {
        try {
            value = tdsMessage.session.readLong();
        } catch (LocalizedException e) {
            throw connection.getExceptions().createException(e);
        }
    }

    public void onEnd(TdsMessage tdsMessage) throws SQLException {
        try {
            tdsMessage.session.skipBytes(8);
        } catch (LocalizedException e) {
            throw connection.getExceptions().createException(e);
        }
    }

    public void onTokenAt(TdsMessage tdsMessage, int offset) throws SQLException {
        // The offset is ignored, and the value is always read from the session's current position.
        onToken(tdsMessage);
    }

    @Override
    public boolean isNull() {
        return false;
    }

    @Override
    public long getLong(MessageHolder exceptionFactory) throws SQLException {
        return value;
    }
}
