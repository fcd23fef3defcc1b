/*
 * Holds a single-byte integer column read from a TDS session and never reports it as NULL. onToken
 * stores the one byte from readByteStrict in value. onTokenAt does the same and ignores its
 * offset, and onEnd skips that one byte.
 */
package com.dalretec.jdbc.sqlserver;

import com.dalretec.jdbc.sqlserver.tds.TdsMessage;
import com.dalretec.jdbc.mysqlbase.BaseConnection;
import com.dalretec.jdbc.sqlserverbase.BaseNullableValue;
import com.dalretec.mysqlutil.LocalizedException;

import java.sql.SQLException;

public class IntValue extends BaseNullableValue implements PacketListener {
    public IntValue(BaseConnection connection) {
        super(connection, 71);
    }

    public void onToken(TdsMessage tdsMessage) throws SQLException {
        try {
            value = tdsMessage.session.readByteStrict();
        } catch (LocalizedException e) {
            throw connection.getExceptions().createException(e);
        }
    }

    public void onEnd(TdsMessage tdsMessage) throws SQLException {
        try {
            tdsMessage.session.skipBytes(1);
        } catch (LocalizedException e) {
            throw connection.getExceptions().createException(e);
        }
    }

    public void onTokenAt(TdsMessage tdsMessage, int offset) throws SQLException {
        onToken(tdsMessage);
    }

    @Override
    public boolean isNull() {
        // This returns non-null unconditionally, regardless of the inherited isNull field.
        return false;
    }

}
