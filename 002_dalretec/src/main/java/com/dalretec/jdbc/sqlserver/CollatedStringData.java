/*
 * Reads a short character column value whose bytes are decoded with the column's own collation.
 * onToken reads a 2-byte little-endian length, where 0xFFFF marks NULL. onTokenAt reads a
 * caller-supplied byte count for values nested inside another value, and onEnd skips a value. Each
 * decoding read switches session.charCodec to this collation and restores the connection default
 * afterwards.
 */
package com.dalretec.jdbc.sqlserver;

import com.dalretec.jdbc.mysqlbase.BaseConnection;
import com.dalretec.jdbc.sqlserverbase.ColumnMetadata;
import com.dalretec.mysqlutil.LocalizedException;

import java.sql.SQLException;

public class CollatedStringData extends com.dalretec.jdbc.sqlserverbase.BaseStringData implements PacketListener {
    com.dalretec.sqlserverutil.Collation collation;

    CollatedStringData(BaseConnection conn, ColumnMetadata column) {
        super(conn, 53, column.getLength());
        // The collation is looked up from the column metadata, using the connection's properties.
        collation = column.getCollation(conn.getProperties());
    }

    public CollatedStringData(BaseConnection conn, int baseLength, com.dalretec.sqlserverutil.Collation collation) {
        super(conn, 53, baseLength);
        this.collation = collation;
    }

    public void onToken(com.dalretec.jdbc.sqlserver.tds.TdsMessage message) throws SQLException {
        try {
            TdsSession session = message.session;
            // The length is unsigned 16-bit, so 0 is an empty string and only 65535 (0xFFFF) means
            // NULL.
            int lengthBound = session.readUnsignedShortLE();
            if (lengthBound == 0xFFFF) {
                isNull = true;
            } else {
                session.charCodec = collation;
                value = session.readString(lengthBound);
                session.charCodec = message.connection.defaultCollation;

                isNull = false;
            }
        } catch (LocalizedException e) {
            throw connection.getExceptions().createException(e);
        }
    }

    public void onEnd(com.dalretec.jdbc.sqlserver.tds.TdsMessage message) throws SQLException {
        try {
            TdsSession session = message.session;
            int byteLength = session.readUnsignedShortLE();
            if (byteLength != 0xFFFF) {
                // Non-null values are skipped without decoding, which keeps the session in step.
                session.skipBytes(byteLength);
            }
        } catch (LocalizedException e) {
            throw connection.getExceptions().createException(e);
        }
    }

    /**
     * The length comes from the caller instead of the stream. VariantData.onToken calls this with
     * the bytes left after the sql_variant header.
     */
    public void onTokenAt(com.dalretec.jdbc.sqlserver.tds.TdsMessage message, int length) throws SQLException {
        try {
            TdsSession session = message.session;
            session.charCodec = collation;
            value = session.readString(length);
            session.charCodec = message.connection.defaultCollation;
            isNull = false;
        } catch (LocalizedException e) {
            throw connection.getExceptions().createException(e);
        }
    }
}
