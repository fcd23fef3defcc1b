/*
 * Reads a fixed-width character column from a TDS session into the inherited char buffer. It
 * decodes with the column's collation and pads with spaces to the declared width. onToken reads a
 * two-byte little-endian length prefix, onTokenAt uses a length supplied by the caller, and onEnd
 * skips the encoded bytes. The collation comes either from column metadata resolved against the
 * connection properties or from an explicit constructor argument.
 */
package com.dalretec.jdbc.sqlserver;

import com.dalretec.jdbc.sqlserver.tds.TdsMessage;
import com.dalretec.jdbc.sqlserverbase.BaseCharValue;
import com.dalretec.jdbc.mysqlbase.BaseConnection;
import com.dalretec.jdbc.sqlserverbase.ColumnMetadata;
import com.dalretec.sqlserverutil.Collation;
import com.dalretec.mysqlutil.LocalizedException;

import java.sql.SQLException;

public class FixedCharValue extends BaseCharValue implements PacketListener {
    // This receives the type informations
    FixedCharValue(BaseConnection connection, ColumnMetadata cm) {
        super(connection, 54, cm.getLength());
        collation = cm.getCollation(connection.getProperties());
        fixedLength = cm.getLength();
    }

    public FixedCharValue(BaseConnection connection, int length, Collation collation) {
        super(connection, 53, length);
        this.collation = collation;
        this.fixedLength = length;
    }

    Collation collation;
    /**
     * This is the declared width in characters, and count is at least this after every non-null
     * read.
     */
    final int fixedLength;

    // This buffers a single piece of SQLData
    public void onToken(TdsMessage tdsMessage) throws SQLException {
        try {
            int n;

            TdsSession input = tdsMessage.session;
            n = input.readUnsignedShortLE();
            // A prefix of 65535 marks NULL, and nothing more is read for that value.
            if (n == 65535) {
                isNull = true;
            } else {
                // The session's codec is switched to the column collation only for this read. It
                // is set back to the connection's default collation afterwards, so later reads
                // decode with the default.
                input.charCodec = collation;
                n = input.readChars(n, buffer);
                input.charCodec = tdsMessage.connection.defaultCollation;
                // The loop pads with spaces. With fixedLength 5 and "abc" decoded, the buffer
                // holds "abc  " and count is 5.
                while (n < fixedLength)
                    buffer[n++] = ' ';
                count = n;
                isNull = false;
            }
        } catch (LocalizedException e) {
            throw connection.getExceptions().createException(e);
        }
    }

    public void onEnd(TdsMessage tdsMessage) throws SQLException {
        try {
            TdsSession input = tdsMessage.session;
            int n = input.readUnsignedShortLE();
            if (n != 65535)
                input.skipBytes(n);
        } catch (LocalizedException e) {
            throw connection.getExceptions().createException(e);
        }
    }

    public void onTokenAt(TdsMessage tdsMessage, int len) throws SQLException {
        try {
            int n;
            TdsSession input = tdsMessage.session;

            // This has the same codec switch and restore as onToken, but len is used directly
            // because there is no prefix and no NULL case.
            input.charCodec = collation;
            n = input.readChars(len, buffer);
            input.charCodec = tdsMessage.connection.defaultCollation;
            while (n < fixedLength)
                buffer[n++] = ' ';
            count = n;
            isNull = false;
        } catch (LocalizedException e) {
            throw connection.getExceptions().createException(e);
        }
    }
}
