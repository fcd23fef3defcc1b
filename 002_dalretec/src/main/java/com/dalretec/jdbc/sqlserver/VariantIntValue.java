/*
 * Holds a single-byte integer column preceded by a one-byte length, where a zero length means
 * NULL. onToken reads that length and then one byte through readByteStrict. onEnd reads the length
 * byte and skips that many bytes. onTokenAt always throws an SQLException with state HY000.
 */
package com.dalretec.jdbc.sqlserver;

import com.dalretec.jdbc.sqlserver.tds.TdsMessage;
import com.dalretec.jdbc.mysqlbase.BaseConnection;
import com.dalretec.jdbc.sqlserverbase.BaseNullableValue;
import com.dalretec.mysqlutil.LocalizedException;

import java.sql.SQLException;

public class VariantIntValue extends BaseNullableValue implements PacketListener {
    public VariantIntValue(BaseConnection connection) {
        super(connection, 72);
    }

    public void onToken(TdsMessage tdsMessage) throws SQLException {
        try {
            TdsSession input = tdsMessage.session;
            if (input.readUnsignedByte() == 0) {
                isNull = true;
                // Resetting value to 0 keeps a NULL row from carrying the previous row's number.
                value = 0;
            } else {
                isNull = false;
                value = input.readByteStrict();
            }
        } catch (LocalizedException e) {
            throw connection.getExceptions().createException(e);
        }
    }

    public void onTokenAt(TdsMessage tdsMessage, int offset) throws SQLException {
        throw new SQLException("It is a development-time error to call 'readVariantData' on this BaseData object.", "HY000");
    }

    public void onEnd(TdsMessage tdsMessage) throws SQLException {
        try {
            TdsSession input = tdsMessage.session;
            // Because the skip uses the length byte, it passes over whatever width that byte
            // gives, not only a single byte.
            short len = input.readUnsignedByte();
            if (len != 0)
                input.skipBytes(len);
        } catch (LocalizedException e) {
            throw connection.getExceptions().createException(e);
        }
    }
}
