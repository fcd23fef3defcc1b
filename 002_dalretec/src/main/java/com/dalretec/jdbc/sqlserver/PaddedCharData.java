package com.dalretec.jdbc.sqlserver;

import com.dalretec.jdbc.sqlserver.tds.TdsMessage;
import com.dalretec.jdbc.sqlserverbase.BaseCharValue;
import com.dalretec.jdbc.mysqlbase.BaseConnection;
import com.dalretec.mysqlutil.LocalizedException;

import java.sql.SQLException;

/**
 * Specialize BaseCharValue for character data padded with blanks up to a known length.
 *
 */
public class PaddedCharData extends BaseCharValue implements PacketListener {

    /*
     * Instantiate a blank-padded non-Unicode character typed data value.
     */
    public PaddedCharData(BaseConnection connection, int length) {
        // Keeps the declared column length so every non-NULL read can pad the character buffer up
        // to it.
        super(connection, 70, length);
        this.length = length;
    }

    /**
     * Token packet listener.
     */
    public void onToken(TdsMessage msg) throws SQLException {
        try {
            TdsSession session = msg.session;
            // The two-byte little-endian length is read unsigned, so 0xFFFF (65535) cannot be a
            // negative length and serves only as the NULL marker.
            int len = session.readUnsignedShortLE();
            // If length is 0xFFFF, value is SQL NULL.
            if (len == 0xFFFF) {
                isNull = true;
            }
            // Otherwise, read the character array data.
            else {
                // Set the connection's codec on the session before readChars so the read uses it.
                session.charCodec = msg.connection.charCodec;
                count = session.readChars(len, buffer);
                // Pad with blanks up to the length esp. when len = 0
                while (count < length) {
                    buffer[count++] = ' ';
                }
                isNull = false;
            }
        } catch (LocalizedException ex) {
            throw connection.getExceptions().createException(ex);
        }
    }

    /**
     * End packet listener.
     */
    public void onEnd(TdsMessage msg) throws SQLException {
        try {
            TdsSession session = msg.session;
            int len = session.readUnsignedShortLE();
            // If real length, skip that many bytes.
            if (len != 0xFFFF) {
                // A NULL has no data bytes after its length, so nothing is skipped for 0xFFFF.
                session.skipBytes(len);
            }
		} catch (LocalizedException ex) {
			throw connection.getExceptions().createException(ex);
		}
	}

    /**
	 * Row packet listener.  Called when we know the length.
	 */
	public void onTokenAt(TdsMessage msg, int len) throws SQLException {
		// The caller supplies the byte length, so no prefix is read, NULL cannot be signalled and
		// isNull is always cleared.
		try {
            TdsSession session = msg.session;
			session.charCodec = msg.connection.charCodec;
			count = session.readChars(len, buffer);
            // Pad with blanks up to the length esp. when len = 0
            while (count < length) {
                buffer[count++] = ' ';
            }
            isNull = false;
		} catch (LocalizedException ex) {
			throw connection.getExceptions().createException(ex);
		}
	}

    final int length;
}
