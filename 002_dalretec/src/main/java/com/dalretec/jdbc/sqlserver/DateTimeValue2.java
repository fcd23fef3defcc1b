/*
 * Holds one fixed eight-byte column value read from a TDS session, and this class never marks it
 * NULL. onToken and onTokenAt copy the eight bytes into the inherited data buffer. onEnd moves the
 * session past them without storing anything. duplicate makes a separate instance holding a copy
 * of the buffered bytes.
 */
package com.dalretec.jdbc.sqlserver;

import com.dalretec.jdbc.sqlserver.tds.TdsMessage;
import com.dalretec.jdbc.sqlserverbase.BaseData;
import com.dalretec.jdbc.mysqlbase.BaseConnection;
import com.dalretec.mysqlutil.LocalizedException;

import java.sql.SQLException;

public class DateTimeValue2 extends DateTimeValue implements PacketListener {
    public DateTimeValue2(BaseConnection connection) {
        super(connection, 152);
        isNull = false;
    }

    @Override
    public BaseData duplicate() throws SQLException {
        DateTimeValue2 v = new DateTimeValue2(connection);
        v.isNull = false;
        v.length = this.length;
        // Only the first length bytes carry the value, so only those are copied into the new
        // buffer.
        System.arraycopy(this.data, 0, v.data, 0, this.length);
        return v;
    }

    // This buffers a single piece of SQLData
    public void onToken(TdsMessage tdsMessage) throws SQLException {
        try {
            TdsSession input = tdsMessage.session;
            // Every read takes exactly eight bytes and sets length to match, whatever the previous
            // row held.
            input.readBytes(data, 0, 8);
            length = 8;
            isNull = false;
        } catch (LocalizedException e) {
            throw connection.getExceptions().createException(e);
        }
    }

    public void onEnd(TdsMessage tdsMessage) throws SQLException {
        try {
            TdsSession input = tdsMessage.session;
            input.skipBytes(8);
        } catch (LocalizedException e) {
            throw connection.getExceptions().createException(e);
        }
    }

    public void onTokenAt(TdsMessage tdsMessage, int len) throws SQLException {
        // The len argument is ignored, and the width is always eight bytes.
        onToken(tdsMessage);
    }
}
