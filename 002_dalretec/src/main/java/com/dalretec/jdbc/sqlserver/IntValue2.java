/*
 * Reads a fixed eight-byte value with no length prefix through readDouble into the inherited value
 * field, and getDouble returns it. isNull always reports false, so this type cannot hold a null.
 * onEnd moves the session past the same eight bytes without storing them, and onTokenAt ignores
 * its length argument and reads eight bytes just as onToken does.
 */
package com.dalretec.jdbc.sqlserver;

import com.dalretec.jdbc.sqlserver.tds.TdsMessage;
import com.dalretec.jdbc.mysqlbase.BaseConnection;
import com.dalretec.jdbc.mysqlbase.MessageHolder;
import com.dalretec.jdbc.sqlserverbase.NumericBase;
import com.dalretec.mysqlutil.LocalizedException;

import java.sql.SQLException;

public class IntValue2 extends NumericBase
    implements PacketListener
{
    public IntValue2(BaseConnection conn) {
        super(conn, 63);
    }

    public void onToken(TdsMessage msg) throws SQLException {
        try {
            TdsSession session = msg.session;
            value = session.readDouble();
        } catch (LocalizedException de) {
            throw connection.getExceptions().createException(de);
        }
    }

    public void onEnd(TdsMessage msg) throws SQLException {
        try {
            TdsSession session = msg.session;
            // skip over the 8-byte value.
            session.skipBytes(8);
        } catch (LocalizedException de) {
            throw connection.getExceptions().createException(de);
        }
    }

    public void onTokenAt(TdsMessage msg, int length) throws SQLException {
        onToken(msg);
    }

    @Override
    public boolean isNull() {
        return false;
    }

    @Override
    public double getDouble(MessageHolder ex) throws SQLException {
        return value;
    }
}
