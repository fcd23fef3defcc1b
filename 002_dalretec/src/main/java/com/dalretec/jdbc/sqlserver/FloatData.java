/*
 * Reads a non-nullable four-byte float from the session into the inherited value field. onToken
 * does the read, onTokenAt ignores its length and delegates to onToken, and onEnd skips the same
 * four bytes unread. getFloat returns the stored value, and isNull always reports false, so no
 * NULL state is kept.
 */
package com.dalretec.jdbc.sqlserver;

import com.dalretec.jdbc.sqlserver.tds.TdsMessage;
import com.dalretec.jdbc.mysqlbase.BaseConnection;
import com.dalretec.jdbc.mysqlbase.MessageHolder;
import com.dalretec.jdbc.sqlserverbase.LobAware;
import com.dalretec.mysqlutil.LocalizedException;

import java.sql.SQLException;

/**
 * Non-nullable four-byte float value.
 */
public class FloatData extends LobAware implements PacketListener {

    public FloatData(BaseConnection connection) {
        super(connection, 61);
    }

    public void onToken(TdsMessage msg) throws SQLException {
        try {
            value = msg.session.readFloat();
        } catch (LocalizedException ex) {
            throw connection.getExceptions().createException(ex);
        }
	}

    public void onTokenAt(TdsMessage msg, int len) throws SQLException {
        // The length argument is not needed, since the width is always four bytes.
        onToken(msg);
    }

    public void onEnd(TdsMessage msg) throws SQLException {
        try {
            // Skip the 4-byte value.
            msg.session.skipBytes(4);
        } catch (LocalizedException ex) {
            throw connection.getExceptions().createException(ex);
        }
	}

    @Override
    public float getFloat(MessageHolder factory) throws SQLException {
        // Returns what the last onToken stored, without conversion; the factory argument is
        // unused.
        return value;
    }
    
    /**
     * This value is never SQL NULL.
     *
     * @return boolean always false.
     */
    @Override
    public boolean isNull() {
        return false;
    }

}
