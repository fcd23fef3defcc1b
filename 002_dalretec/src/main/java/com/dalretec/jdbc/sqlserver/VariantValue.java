/*
 * Holds an integer column whose width is given by a leading byte and widens it into the inherited
 * long value field. onToken chooses how to read based on that width. onEnd skips the value using
 * the same length byte. onTokenAt always throws an SQLException with state HY000.
 */
package com.dalretec.jdbc.sqlserver;

import com.dalretec.jdbc.sqlserver.tds.TdsMessage;
import com.dalretec.jdbc.mysqlbase.BaseConnection;
import com.dalretec.jdbc.sqlserverbase.BaseFixedValue;
import com.dalretec.mysqlutil.LocalizedException;

import java.sql.SQLException;

public class VariantValue extends BaseFixedValue implements PacketListener {
    public VariantValue(BaseConnection connection) {
        super(connection, 60);
    }

    public void onToken(TdsMessage tdsMessage) throws SQLException {
        try {
            TdsSession input = tdsMessage.session;
            // The leading byte gives the width of the value; 0 means NULL
            short len = input.readUnsignedByte();
            if (len == 0) {
                isNull = true;
                // Resetting value to 0 keeps a NULL from showing the previous row's number.
                value = 0L;
                return;
            } else {
                isNull = false;
                // Width 1 is read unsigned, giving 0 to 255. Widths 2 and 4 are read
                // little-endian, and any other non-zero width is read with readLong.
                if (len == 1) {
                    value = input.readUnsignedByte();
                } else if (len == 2) {
                    value = input.readLittleEndianShort();
                } else if (len == 4) {
                    value = input.readIntLE();
                } else {
                    value = input.readLong();
                }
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
            // As in onToken, a zero length means NULL, so no value bytes follow to be skipped.
            short len = input.readUnsignedByte();
            if (len != 0)
                input.skipBytes(len);
        } catch (LocalizedException e) {
            throw connection.getExceptions().createException(e);
        }
    }
}
