package com.dalretec.jdbc.sqlserver;

import com.dalretec.jdbc.sqlserver.tds.TdsMessage;
import com.dalretec.jdbc.sqlserverbase.BaseCharValue;
import com.dalretec.jdbc.mysqlbase.BaseConnection;
import com.dalretec.mysqlutil.LocalizedException;

import java.sql.SQLException;

/**
 * Specialize BaseCharValue for character data without padding.
 *
 */
public class VarCharData extends BaseCharValue implements PacketListener {

    /**
     * Instantiate a non-Unicode character typed data value.
     */
    public VarCharData(BaseConnection connection, int length) {
        // Unlike PaddedCharData, count stays at the number of characters read and no blanks are
        // appended.
        super(connection, 69, length);
    }

    /**
     * Token packet listener.
     */
    public void onToken(TdsMessage msg) throws SQLException {
        try {
            TdsSession session = msg.session;
            // Unsigned two-byte length; 0xFFFF is the NULL marker, so real lengths are at most
            // 65534.
            int len = session.readUnsignedShortLE();
            // If length is 0xFFFF, value is SQL NULL.
            if (len == 0xFFFF) {
                isNull = true;
            }
            // Otherwise, read the character array data.
            else {
                // Set the codec before readChars so the bytes are decoded with the connection's
                // codec.
                session.charCodec = msg.connection.charCodec;
                count = session.readChars(len, buffer);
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
                session.skipBytes(len);
            }
		} catch (LocalizedException ex) {
			throw connection.getExceptions().createException(ex);
		}
	}

    /*
     * Row packet listener.
     */
    public void onTokenAt(TdsMessage msg, int len) throws SQLException {
        // The caller supplies the length with no prefix, so this value is never NULL here.
        try {
			msg.session.charCodec = msg.connection.charCodec;
			count = msg.session.readChars(len, buffer);
            isNull = false;
		} catch (LocalizedException ex) {
			throw connection.getExceptions().createException(ex);
		}
	}

}
