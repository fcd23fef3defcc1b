package com.dalretec.jdbc.sqlserver;

import com.dalretec.jdbc.sqlserver.tds.TdsMessage;
import com.dalretec.jdbc.mysqlbase.BaseConnection;
import com.dalretec.jdbc.sqlserverbase.BaseImplConnection;
import com.dalretec.jdbc.sqlserverbase.BaseData;
import com.dalretec.jdbc.sqlserverbase.BaseLobData;
import com.dalretec.jdbc.sqlserverbase.LobBuffer;
import com.dalretec.mysqlutil.LocalizedException;

import java.sql.SQLException;

/**
 * Specialize BaseLobData for case of text-pointer based character data.
 *
 */
public class TextData extends BaseLobData implements PacketListener, LobReader {

    /*
     * Instantiate an empty LOB value.
     */
    public TextData(BaseConnection connection) {
        // Reads the whole LOB eagerly. Layout: one-byte text pointer length, pointer, 8-byte
        // timestamp, four-byte little-endian data length, then the data.
        super(connection, 74);
    }

    /**
     * Token packet listener.
     */
    public void onToken(TdsMessage msg) throws SQLException {
        try {
            TdsSession session = msg.session;
            // Reset LOB status to clear old LOB data info.
            resetLobState();
            // Read as unsigned, so any pointer length from 1 to 255 counts as present data.
            short textPtrLength = session.readUnsignedByte();
            // A zero text pointer length means SQL NULL.
            if (textPtrLength == 0) {
                isNull = true;
            } else {
                isNull = false;
                // Skip the text pointer and the 8-byte timestamp that follows it.
                // The 'Len' is the actual length of the LOB data to follow.
                session.skipBytes(8 + textPtrLength);
                int len = session.readIntLE();
                // lobBuffer is created on first use and reused for later values; reset drops the
                // previous value's contents.
                if (lobBuffer == null) {
                    // The initial size here is the buffer's starting size.  The default is 2K.
                    int size = (initialSize == -1) ? 2048 : initialSize;
                    lobBuffer = new LobBuffer(size, connection.getExceptions());
                } else {
                    lobBuffer.reset();
                }
                // This specialized BaseLobData subclass will read all of the data up front.
                hasData = true;
                // A 16384-byte work buffer from the connection serves as scratch while lobBuffer
                // is filled.
                byte[] workBuffer = msg.connection.getBuffer(16384);
                lobBuffer.readFromSession(session, msg.connection.charCodec, len, workBuffer);
            }
		} catch (LocalizedException ex) {
			throw connection.getExceptions().createException(ex);
		}
	}

    /**
     * Column packet listener.
     */
    public BaseData readValue(TdsMessage msg, int token) throws SQLException {
        // Token 20 refills and returns this object. Every other token returns a new stream value
        // whose reader covers the next len bytes.
        if (token == 20) {
            // Reset processing for parameter packet.
            onToken(msg);
            return this;
        }
        try {
            TdsSession session = msg.session;
            BaseData d = ((BaseImplConnection) connection.implConnection).createValue();
            short textPtrLength = session.readUnsignedByte();
            // A zero text pointer length means SQL NULL.
            if (textPtrLength == 0) {
                // A NULL has no pointer, timestamp or length, so nothing more is consumed.
                d.setNull();
            } else {
                // Skip the text pointer and the 8-byte timestamp that follows it.
                // The 'Len' is the actual length of the LOB data to follow.
                session.skipBytes(8 + textPtrLength);
                int len = session.readIntLE();
                // The codec must be set on the session before getReader so the reader decodes with
                // it.
                session.charCodec = msg.connection.charCodec;
                // Use a character array reader to translate bytes into characters.
                d.setReader(session.getReader(len, false));
            }
            return d;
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
            short textPtrLength = session.readUnsignedByte();
            if (textPtrLength != 0) {
                // Skip the text pointer and timestamp, then the data itself.
                session.skipBytes(textPtrLength + 8);
                session.skipBytes(session.readIntLE());
            }
		} catch (LocalizedException ex) {
			throw connection.getExceptions().createException(ex);
		}
	}

    /**
     * Row packet listener; not supported for this type.
     */
    public void onTokenAt(TdsMessage msg, int len) throws SQLException {
        // This type has no caller-sized row form, so this always throws with SQLState HY000.
        throw new SQLException("It is a development-time error to call 'readVariantData' "
            + "on this BaseData object.", "HY000");
    }

}
