/*
 * Reads a floating-point column value from the TDS session into the inherited value field, after a
 * one-byte length prefix in which zero marks null. onToken stores the value, reading four bytes as
 * a float for length 4 and eight bytes as a double for any other length, while onEnd consumes the
 * same bytes without storing them.
 */
package com.dalretec.jdbc.sqlserver;

import com.dalretec.jdbc.sqlserver.tds.TdsMessage;
import com.dalretec.jdbc.mysqlbase.BaseConnection;
import com.dalretec.jdbc.sqlserverbase.NumericBase;
import com.dalretec.mysqlutil.LocalizedException;

import java.sql.SQLException;

public class DoubleValue extends NumericBase
    implements PacketListener
{
    public DoubleValue(BaseConnection conn) {
        super(conn, 64);
    }

    public void onToken(TdsMessage msg) throws SQLException {
        try {
            TdsSession session = msg.session;
            short length = session.readUnsignedByte();

            // A null also resets value to 0.0, so no number from an earlier read is left behind.
            if (length == 0) {
                isNull = true;
                value = 0.0;
            } else {
                isNull = false;
                if (length == 4) {
                    value = session.readFloat();
                } else {
                    value = session.readDouble();
                }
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
                session.skipBytes(length);
            }
        } catch (LocalizedException de) {
            throw connection.getExceptions().createException(de);
        }
    }

    /**
     * Positional reads are not supported for this type, and every call fails with an SQLException
     * in state HY000.
     */
    public void onTokenAt(TdsMessage msg, int length) throws SQLException {
        throw new SQLException("It is a development-time error to call" +
                               " 'readVariantData' on this BaseData object.",
                               "HY000");
    }
}
