/*
 * Reads large-object column values laid out as a one-byte text-pointer length (zero means null),
 * the pointer, an eight-byte timestamp, a four-byte data length and then the data. onToken buffers
 * the data in this object's ChunkBuffer, and onEnd consumes the same bytes without keeping them.
 * readValue either fills this object or returns a new BaseData that streams the data straight from
 * the session. The reset flag and chunks carry over between calls, so a partly filled buffer is
 * dropped once reset has been set.
 */
package com.dalretec.jdbc.sqlserver;

import com.dalretec.jdbc.sqlserver.tds.TdsMessage;
import com.dalretec.jdbc.mysqlbase.BaseConnection;
import com.dalretec.jdbc.sqlserverbase.BaseImplConnection;
import com.dalretec.jdbc.sqlserverbase.LobBase;
import com.dalretec.jdbc.sqlserverbase.BaseData;
import com.dalretec.sqlserverutil.ChunkBuffer;
import com.dalretec.mysqlutil.LocalizedException;

import java.sql.SQLException;

public class LobValue extends LobBase
    implements PacketListener, LobReader
{
    public LobValue(BaseConnection conn) {
        super(conn, 75);
    }

    public void onToken(TdsMessage msg) throws SQLException {
        try {
            TdsSession session = msg.session;
            // When reset is set, only an incomplete buffer is discarded; a complete one is kept
            // and switched with setMode on the next non-null read.
            if (reset && chunks != null && !chunks.complete) {
                // partially filled-in chunks, start again...
                chunks = null;
            }
            reset = false;

            short length = session.readUnsignedByte();
            if (length == 0) {
                isNull = true;
            } else {
                isNull = false;
                // Skip the text pointer (length bytes)
                // and the timestamp (8 bytes).
                session.skipBytes(length + 8);

                // Read the next four bytes to fill in the data length.
                int dataLength = session.readIntLE();
                if (chunks == null) {
                    // A maxLength of -1 means there is no declared limit, so chunks of 2048 bytes
                    // are used; otherwise the chunk size equals maxLength.
                    int chunkSize = (maxLength == -1) ? 2048 : maxLength;
                    chunks = new ChunkBuffer(chunkSize);
                } else {
                    chunks.setMode(2);
                }
                // Fill the bytes buffer with the required amount
                // of data.
                chunks.fill(0L, session, dataLength);
            }
        } catch (LocalizedException de) {
            throw connection.getExceptions().createException(de);
        }
    }

    public void onEnd(TdsMessage msg) throws SQLException {
        try {
            TdsSession session = msg.session;
            short length = session.readUnsignedByte();

            if (length != 0) {
                // skip the text-ptr length, text-ptr, timestamp, and data-length.
                session.skipBytes(length + 8);
                session.skipBytes(session.readIntLE());
            }
        } catch (LocalizedException de) {
            throw connection.getExceptions().createException(de);
        }
    }

    public void onTokenAt(TdsMessage msg, int length) throws SQLException {
        throw new SQLException("It is a development-time error to call" +
                               " 'readVariantData' on this BaseData object.",
                               "HY000");
    }

    public BaseData readValue(TdsMessage msg, int bytesRemaining)
                throws SQLException {
        // Only a remaining count of exactly 19 reads into this object. Any other count yields a
        // separate value object, so callers must use the returned BaseData rather than this one.
        if (bytesRemaining == 19) {
            onToken(msg);
            return this;
        }

        try {
            TdsSession session = msg.session;
            BaseData value = ((BaseImplConnection) connection.implConnection).createValue();
            short length = session.readUnsignedByte();
            if (length == 0) {
                value.setNull();
            } else {
                // skip the text-ptr length, text-ptr, and timestamp.
                session.skipBytes(length + 8);
                value.setValue(session.getInputStream(session.readIntLE(), false));
            }
            return value;
        } catch (LocalizedException de) {
            throw connection.getExceptions().createException(de);
        }
    }
}
