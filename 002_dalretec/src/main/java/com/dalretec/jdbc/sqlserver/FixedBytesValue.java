/*
 * Reads a fixed-width binary column from a TDS session into the inherited bytes buffer and pads
 * short values with zero bytes up to the declared width. onToken first reads an unsigned
 * little-endian two-byte length prefix. onTokenAt takes the length from the caller instead, and
 * onEnd skips the value.
 */
package com.dalretec.jdbc.sqlserver;

import com.dalretec.jdbc.sqlserver.tds.TdsMessage;
import com.dalretec.jdbc.mysqlbase.BaseConnection;
import com.dalretec.jdbc.sqlserverbase.BaseSizedValue;
import com.dalretec.mysqlutil.LocalizedException;

import java.sql.SQLException;

public class FixedBytesValue extends BaseSizedValue implements PacketListener {
    /**
     * Constructor
     *
     * @param connection The controlling connection.
     * @param length     The length of this fixed piece of data.
     */
    public FixedBytesValue(BaseConnection connection, int length) {
        super(connection, 163, length);
        this.fixedLength = length;
    }

    /**
     * This is the declared width, and length equals it after every non-null read.
     */
    private final int fixedLength;

    // This buffers a single piece of SQLData
    public void onToken(TdsMessage tdsMessage) throws SQLException {
        try {
            int n;

            TdsSession input = tdsMessage.session;
            n = input.readUnsignedShortLE();
            // A prefix of 65535 marks NULL, and no value bytes follow it.
            if (n == 65535) {
                isNull = true;
            } else {
                input.readBytes(bytes, 0, n);
                // The loop zero-pads up to the declared width. With fixedLength 4 and two bytes
                // received, the buffer holds those two bytes followed by two zeros, and length is
                // 4.
                while (n < fixedLength) {
                    bytes[n++] = 0;
                }
                length = fixedLength;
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

    /**
     * There is no length prefix here, so len comes straight from the caller and a NULL cannot be
     * signalled.
     */
    public void onTokenAt(TdsMessage tdsMessage, int len) throws SQLException {
        try {
            TdsSession input = tdsMessage.session;
            input.readBytes(bytes, 0, len);
            while (len < fixedLength)
                bytes[len++] = 0;
            length = fixedLength;
            isNull = false;
        } catch (LocalizedException e) {
            throw connection.getExceptions().createException(e);
        }
    }

}
