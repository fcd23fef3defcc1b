package com.dalretec.jdbc.sqlserver;

import com.dalretec.jdbc.sqlserver.tds.TdsMessage;
import com.dalretec.jdbc.mysqlbase.BaseConnection;
import com.dalretec.jdbc.sqlserverbase.FixedBaseData;
import com.dalretec.mysqlutil.LocalizedException;

import java.sql.SQLException;

/**
 * Specialize FixedBaseData for the class with a byte-length prefix.
 * If the byte length is one, then read an unsigned byte as int.
 * Otherwise, read a little-endian (short) value as int.
 *
 */
public class NullableSmallIntData extends FixedBaseData implements PacketListener {

    public NullableSmallIntData(BaseConnection connection) {
        super(connection, 58);
    }

    public void onToken(TdsMessage msg) throws SQLException {
        try {
            TdsSession session = msg.session;
            // The length prefix picks the width: 0 is NULL, 1 is an unsigned byte, and any other
            // length is read as a two-byte little-endian value.
            short len = session.readUnsignedByte();
            // The value is SQL NULL if the length is zero.
            if (len == 0) {
                isNull = true;
                // Zeroed so a NULL never exposes the previous row's number.
                value = 0;
            }
            else {
                isNull = false;
                if (len == 1) {
                    // Unsigned, so byte 0xC8 yields 200, not -56.
                    value = session.readUnsignedByte();
                }
                else {
                    value = session.readLittleEndianShort();
                }
            }
        } catch (LocalizedException ex) {
            throw connection.getExceptions().createException(ex);
        }
    }

    public void onTokenAt(TdsMessage msg, int len) throws SQLException {
        // The width comes from the prefix, so a caller-sized read always throws with SQLState
        // HY000.
        throw new SQLException("It is a development-time error to call 'readVariantData' "
            + "on this BaseData object.", "HY000");
    }

    public void onEnd(TdsMessage msg) throws SQLException {
        try {
            TdsSession session = msg.session;
            short len = session.readUnsignedByte();
            if (len != 0) {
                // onEnd skips whatever length the prefix announces, whether 1 or 2.
                session.skipBytes(len);
            }
        } catch (LocalizedException ex) {
            throw connection.getExceptions().createException(ex);
        }
    }

}
