package com.dalretec.jdbc.sqlserver;

import com.dalretec.jdbc.sqlserver.tds.TdsMessage;
import com.dalretec.jdbc.mysqlbase.BaseConnection;
import com.dalretec.jdbc.mysqlbase.MessageHolder;
import com.dalretec.jdbc.sqlserverbase.FixedBaseData;
import com.dalretec.mysqlutil.LocalizedException;

import java.sql.SQLException;

/**
 * Specialize FixedBaseData for a non-nullable two-byte value.
 *
 */
public class SmallMoneyData extends FixedBaseData implements PacketListener {

    /**
     * A fixed two-byte value with no length prefix that is never NULL.
     */
    public SmallMoneyData(BaseConnection connection) {
        super(connection, 57);
    }

    /**
     * Token packet listener.
     */
    public void onToken(TdsMessage msg) throws SQLException {
        try {
            // The value is little-endian: bytes 0x34 then 0x12 give 0x1234 (4660).
            value = msg.session.readLittleEndianShort();
        } catch (LocalizedException ex) {
            throw connection.getExceptions().createException(ex);
        }
	}

    /**
     * Row packet listener, ok to call if len is known a priori.
     */
    public void onTokenAt(TdsMessage msg, int len) throws SQLException {
        // Because the width is fixed, the supplied len is ignored.
        onToken(msg);
	}

    /**
     * End packet listener.
     */
    public void onEnd(TdsMessage msg) throws SQLException {
        try {
            // Skip the 2-byte value.
            msg.session.skipBytes(2);
        } catch (LocalizedException ex) {
            throw connection.getExceptions().createException(ex);
        }
	}

    /**
     * Access to the single short number already read as an int.
     *
     * @return the integer value of this short.
     */
    @Override
    public int getInt(MessageHolder factory) throws SQLException {
        // The stored short is widened to int with no range check needed.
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
