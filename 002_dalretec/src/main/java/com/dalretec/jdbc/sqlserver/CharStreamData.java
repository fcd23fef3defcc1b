package com.dalretec.jdbc.sqlserver;

import com.dalretec.jdbc.sqlserver.tds.TdsMessage;
import com.dalretec.jdbc.sqlserverbase.BaseLobData;
import com.dalretec.jdbc.mysqlbase.BaseConnection;
import com.dalretec.jdbc.sqlserverbase.BaseImplConnection;
import com.dalretec.jdbc.sqlserverbase.BaseData;
import com.dalretec.jdbc.sqlserverbase.LobBuffer;
import com.dalretec.mysqlutil.LocalizedException;

import java.io.InputStream;
import java.io.Reader;
import java.sql.SQLException;

/**
 * Specialize BaseLobData for case of variable-length character data.
 *
 */
public class CharStreamData extends BaseLobData implements PacketListener, LobReader {

    /**
     * classType is passed through unchanged, so the caller chooses the type code.
     */
    public CharStreamData(BaseConnection connection, int classType) {
        super(connection, classType);
    }

    /**
     * Token packet listener.
     */
    public void onToken(TdsMessage msg) throws SQLException {
        try {
            TdsSession session = msg.session;
            // Reset LOB status to clear old LOB data info.
            resetLobState();
            // An eight-byte length precedes the data; -1 marks NULL and any other value is the
            // announced length.
            long len = session.readLong();
            // A length of -1 means SQL NULL.
            if (len == -1) {
                isNull = true;
            } else {
                isNull = false;
                // lobBuffer is created on first use and reused, with reset clearing the previous
                // value.
                if (lobBuffer == null) {
                    // The initial size here is the buffer's starting size.  The default is 2K.
                    int size = (initialSize == -1) ? 2048 : initialSize;
                    lobBuffer = new LobBuffer(size, connection.getExceptions());
                } else {
                    lobBuffer.reset();
                }
                // This specialized BaseLobData subclass will read all of the data up front.
                hasData = true;
                // The bytes are decoded through a reader built from the connection's codec, then
                // copied wholly into lobBuffer before returning.
                InputStream bytes = session.getInputStream((int) len, true);
                Reader chars = msg.connection.charCodec.createReader(bytes);
                lobBuffer.readFromReader(chars);
            }
		} catch (LocalizedException ex) {
			throw connection.getExceptions().createException(ex);
		}
	}

    /**
     * Column packet listener.
     */
    public BaseData readValue(TdsMessage msg, int token) throws SQLException {
        // Token 20 refills and returns this object. Other tokens return a new stream value read
        // from the session.
        if (token == 20) {
            // Reset processing for parameter packet.
            onToken(msg);
            return this;
        }
        try {
            TdsSession session = msg.session;
            BaseData d = ((BaseImplConnection) connection.implConnection).createValue();
            long len = session.readLong();
            if (len == -1) {
                d.setNull();
            } else {
                // Use a character array reader to translate bytes into characters.
                session.charCodec = msg.connection.charCodec;
                d.setReader(session.getReader((int) len, true));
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
        // Skipping walks chunks after the length. Example: chunk sizes 100, 40, then 0 skip 140
        // data bytes and read three size fields. A -1 length has no chunks.
        try {
            TdsSession session = msg.session;
            long len = session.readLong();
            if (len != -1) {
                // Each chunk begins with a 4-byte chunk size.
                int chunk = session.readIntLE();
                // A chunk size of zero ends the data.
                while (chunk != 0) {
                    session.skipBytes(chunk);
                    chunk = session.readIntLE();
                }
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
