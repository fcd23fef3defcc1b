package com.dalretec.jdbc.sqlserver;

import com.dalretec.jdbc.sqlserver.tds.TdsMessage;
import com.dalretec.jdbc.mysqlbase.BaseConnection;
import com.dalretec.jdbc.sqlserverbase.LobAware;
import com.dalretec.mysqlutil.LocalizedException;

import java.sql.SQLException;

/**
 * Float value for nullable items.
 *
 */
public class NullableFloatData extends LobAware implements PacketListener {

    /*
     * Instantiate an empty float value.
     */
    public NullableFloatData(BaseConnection connection) {
        super(connection, 62);
    }

    /**
     * Token packet listener.
     */
    public void onToken(TdsMessage msg) throws SQLException {
        try {
            TdsSession session = msg.session;
            // A one-byte length prefix where zero marks NULL. Any nonzero length is read as a
            // four-byte float.
            short len = session.readUnsignedByte();
            // If length is not 0, this is really a float to parse.
            if (len == 0) {
                isNull = true;
                value = (float) 0.0; // So as to be deterministic!
            }
            // Otherwise, read the float.
            else {
                isNull = false;
                value = session.readFloat();
                // Assume float width is four for now.
            }
		} catch (LocalizedException ex) {
			throw connection.getExceptions().createException(ex);
		}
	}

    /**
     * Row packet listener; not supported for this type.
     */
    public void onTokenAt(TdsMessage msg, int len) throws SQLException {
        // Nullable floats need their length prefix, so a caller-sized read always throws with
        // SQLState HY000.
        throw new SQLException("It is a development-time error to call 'readVariantData' "
            + "on this BaseData object.", "HY000");
    }

    /**
     * End packet listener.
     */
    public void onEnd(TdsMessage msg) throws SQLException {
        try {
            TdsSession session = msg.session;
            short len = session.readUnsignedByte();
            // If length is not 0, skip the bytes.
            if (len != 0) {
                // onEnd skips the full prefixed length rather than a fixed four bytes.
                session.skipBytes(len);
            }
		} catch (LocalizedException ex) {
			throw connection.getExceptions().createException(ex);
		}
	}

}
