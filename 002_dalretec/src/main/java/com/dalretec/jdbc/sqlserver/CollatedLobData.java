package com.dalretec.jdbc.sqlserver;

import com.dalretec.jdbc.sqlserverbase.BaseConnection;
import com.dalretec.jdbc.sqlserverbase.BaseLobData;
import com.dalretec.jdbc.sqlserverbase.LobCharBuffer;
import com.dalretec.sqlserverutil.DriverException;

import java.io.InputStream;
import java.io.Reader;
import java.sql.SQLException;

/**
 * Holds a long collated text value, buffered in a character cache that is reused across rows.
 */
public class CollatedLobData extends BaseLobData implements PacketListener, LobReader {
    final com.dalretec.sqlserverutil.Collation collation;

    public CollatedLobData(BaseConnection conn, com.dalretec.sqlserverutil.Collation collation) {
        super(conn, 76);
        this.collation = collation;
    }

    public void onToken(com.dalretec.jdbc.sqlserver.tds.TdsMessage message) throws SQLException {
        try {
            TdsSession session = message.session;
            // Clear the previous row's state before reading, because the cache object survives
            // between rows.
            resetLob();
            long lengthBound = session.readLongLength();
            if (lengthBound == -1L) {
                isNull = true;
            } else {
                isNull = false;
                if (cache == null) {
                    // A bufferSize of -1 means unset and falls back to a 2048-character cache.
                    int cacheSize = bufferSize == -1 ? 2048 : bufferSize;
                    cache = new LobCharBuffer(cacheSize, connection.getExceptionFactory());
                } else {
                    cache.reset();
                }
                loaded = true;

                // In mode 1 the text comes as chunks decoded one by one into the cache, sharing a
                // single 16384-byte scratch buffer.
                if (collation.mode() == 1) {
                    // length-prefixed chunks, terminated by a zero length
                    byte[] buffer = message.codec.allocate(16384);
                    for (int chunkLength = session.readInt(); chunkLength != 0; chunkLength = session.readInt()) {
                        cache.appendChunk(session, collation, chunkLength, buffer);
                    }
                } else {
                    // Other modes read the whole value as one stream of lengthBound bytes, so
                    // values longer than the int range do not fit this path.
                    InputStream inputStream = session.readStream((int) lengthBound, true);
                    Reader streamReader = collation.toReader(inputStream);
                    cache.appendReader(streamReader);
                }
            }
        } catch (DriverException e) {
            throw connection.getExceptionFactory().create(e);
        }
    }

    /**
     * A toRead of 20 means the full value is read into this object; any other value reads it into
     * a new data object from the connection.
     */
    public com.dalretec.jdbc.sqlserverbase.BaseData readPlpChunk(com.dalretec.jdbc.sqlserver.tds.TdsMessage message, int toRead) throws SQLException {
        if (toRead == 20) {
            onToken(message);
            return this;
        }
        try {
            TdsSession session = message.session;
            com.dalretec.jdbc.sqlserverbase.BaseData data = connection.implConnection.createValue();
            long lengthBound = session.readLongLength();
            if (lengthBound == -1L) {
                data.clear();
            } else {
                // Collation is set only around the read and restored afterwards so that later
                // values use the codec default.
                session.collation = collation;
                data.readStream(session.readValue((int) lengthBound, true));
                session.collation = message.codec.defaultCollation;
            }
            return data;
        } catch (DriverException e) {
            throw connection.getExceptionFactory().create(e);
        }
    }

    /**
     * Skips the value chunk by chunk until the zero-length terminator, so the session ends after
     * the whole value.
     */
    public void onEnd(com.dalretec.jdbc.sqlserver.tds.TdsMessage message) throws SQLException {
        try {
            TdsSession session = message.session;
            long lengthBound = session.readLongLength();
            if (lengthBound != -1L) {
                for (int chunkLength = session.readInt(); chunkLength != 0; chunkLength = session.readInt()) {
                    session.skip(chunkLength);
                }
            }
        } catch (DriverException e) {
            throw connection.getExceptionFactory().create(e);
        }
    }

    public void onTokenAt(com.dalretec.jdbc.sqlserver.tds.TdsMessage message, int length) throws SQLException {
        throw new SQLException("It is a development-time error to call 'readVariantData' on this BaseData object.",
                "HY000");
    }

    @Override
    public boolean isLongData() {
        return true;
    }
}
