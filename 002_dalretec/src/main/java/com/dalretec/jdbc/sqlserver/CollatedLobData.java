/*
 * Reads a long character column value from a TDS session and decodes its bytes into characters
 * with the column's collation. onToken fills this object's own LobBuffer. readValue either
 * delegates to onToken or returns a separate value object that wraps a reader over the stream.
 * onEnd reads the value and discards it so the session stays positioned on the next item. In all
 * three a length of -1 marks SQL NULL, and a LocalizedException from a session read is turned into
 * an SQLException by the connection's exception factory.
 */
package com.dalretec.jdbc.sqlserver;

import com.dalretec.jdbc.mysqlbase.BaseConnection;
import com.dalretec.jdbc.sqlserverbase.BaseLobData;
import com.dalretec.jdbc.sqlserverbase.LobBuffer;
import com.dalretec.mysqlutil.LocalizedException;

import java.io.InputStream;
import java.io.Reader;
import java.sql.SQLException;

public class CollatedLobData extends BaseLobData implements PacketListener, LobReader {
    /**
     * Set once in the constructor. It decodes bytes in both the chunked and the stream path, and
     * it is swapped onto the session in readValue.
     */
    final com.dalretec.sqlserverutil.Collation collation;

    public CollatedLobData(BaseConnection conn, com.dalretec.sqlserverutil.Collation collation) {
        // The type code 76 is handed to the base class along with the connection.
        super(conn, 76);
        this.collation = collation;
    }

    public void onToken(com.dalretec.jdbc.sqlserver.tds.TdsMessage message) throws SQLException {
        try {
            TdsSession session = message.session;
            // Clear the previous row's state before reading, because the buffer object survives
            // between rows.
            resetLobState();
            // An 8-byte length that also marks NULL. In the stream path it is cast to int and used
            // as the byte bound.
            long lengthBound = session.readLong();
            if (lengthBound == -1L) {
                isNull = true;
            } else {
                isNull = false;
                if (lobBuffer == null) {
                    // An initialSize of -1 means unset and falls back to a 2048-character buffer.
                    int cacheSize = initialSize == -1 ? 2048 : initialSize;
                    // The buffer is created lazily on the first non-null value, and later values
                    // reset and reuse it.
                    lobBuffer = new LobBuffer(cacheSize, connection.getExceptions());
                } else {
                    lobBuffer.reset();
                }
                hasData = true;

                // In mode 1 the text comes as chunks decoded one by one into the buffer, sharing a
                // single 16384-byte scratch buffer.
                if (collation.mode() == 1) {
                    // length-prefixed chunks, terminated by a zero length
                    byte[] buffer = message.connection.getBuffer(16384);
                    // Each chunk length is a little-endian int. Every chunk is decoded straight
                    // into lobBuffer before the next length is read.
                    for (int chunkLength = session.readIntLE(); chunkLength != 0; chunkLength = session.readIntLE()) {
                        lobBuffer.readFromSession(session, collation, chunkLength, buffer);
                    }
                } else {
                    // In other modes the whole value is one stream bounded to lengthBound bytes
                    // and read through a collation-specific Reader.
                    InputStream inputStream = session.getInputStream((int) lengthBound, true);
                    Reader streamReader = collation.createReader(inputStream);
                    lobBuffer.readFromReader(streamReader);
                }
            }
        } catch (LocalizedException e) {
            throw connection.getExceptions().createException(e);
        }
    }

    public com.dalretec.jdbc.sqlserverbase.BaseData readValue(com.dalretec.jdbc.sqlserver.tds.TdsMessage message, int toRead) throws SQLException {
        // toRead 20 fills this object itself and returns it. Any other value allocates a fresh
        // data object, so this object's buffer stays untouched.
        if (toRead == 20) {
            onToken(message);
            return this;
        }
        try {
            TdsSession session = message.session;
            com.dalretec.jdbc.sqlserverbase.BaseData data = ((com.dalretec.jdbc.sqlserverbase.BaseImplConnection) connection.implConnection).createValue();
            long lengthBound = session.readLong();
            if (lengthBound == -1L) {
                data.clear();
            } else {
                // The session decodes with the column collation only while the reader is built. It
                // is then set back to the connection default so that later reads on the session
                // are not affected.
                session.charCodec = collation;
                data.setReader(session.getReader((int) lengthBound, true));
                session.charCodec = message.connection.defaultCollation;
            }
            return data;
        } catch (LocalizedException e) {
            throw connection.getExceptions().createException(e);
        }
    }

    public void onEnd(com.dalretec.jdbc.sqlserver.tds.TdsMessage message) throws SQLException {
        try {
            TdsSession session = message.session;
            // The value is skipped using the chunked layout, with zero-terminated length-prefixed
            // chunks, whatever the collation mode.
            long lengthBound = session.readLong();
            if (lengthBound != -1L) {
                for (int chunkLength = session.readIntLE(); chunkLength != 0; chunkLength = session.readIntLE()) {
                    session.skipBytes(chunkLength);
                }
            }
        } catch (LocalizedException e) {
            throw connection.getExceptions().createException(e);
        }
    }

    public void onTokenAt(com.dalretec.jdbc.sqlserver.tds.TdsMessage message, int length) throws SQLException {
        // This type is never read with an externally supplied length, so the call fails with
        // SQLState HY000.
        throw new SQLException("It is a development-time error to call 'readVariantData' on this BaseData object.",
                "HY000");
    }

    @Override
    public boolean isLongData() {
        // Reports long data unconditionally.
        return true;
    }
}
