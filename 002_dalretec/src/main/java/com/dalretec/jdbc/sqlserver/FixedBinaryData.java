package com.dalretec.jdbc.sqlserver;

import com.dalretec.jdbc.sqlserver.tds.TdsMessage;
import com.dalretec.jdbc.sqlserverbase.BaseConnection;
import com.dalretec.jdbc.sqlserverbase.BaseData;
import com.dalretec.jdbc.sqlserverbase.BaseValue;
import com.dalretec.sqlserverutil.DriverException;

import java.sql.SQLException;

/**
 * Fixed four-byte binary value.
 */
public class FixedBinaryData extends SmallDateTimeValue implements PacketListener {

    /**
     * Four bytes with no length prefix. Each read sets count to 4 and clears isNull.
     */
    public FixedBinaryData(BaseConnection connection) {
        super(connection, 153);
    }

    public void onToken(TdsMessage msg) throws SQLException {
        try {
            msg.session.readBytes(buffer, 0, 4);
            count = 4;
            isNull = false;
        } catch (DriverException ex) {
            throw connection.getExceptionFactory().toSQLException(ex);
        }
    }


    /**
     * Because the width is fixed, len is ignored and the read is the same as onToken.
     */
    public void onTokenAt(TdsMessage msg, int len) throws SQLException {
        onToken(msg);
    }

    public void onEnd(TdsMessage msg) throws SQLException {
        try {
            msg.session.skipBytes(4);
        } catch (DriverException ex) {
            throw connection.getExceptionFactory().toSQLException(ex);
        }
    }

    /* Create a deep copy of this value.
     * @return a BaseData object identical to the one being copied
     */
    @Override
    public BaseData copy() throws SQLException {
        // Only the first count bytes are copied into the new object's buffer; isNull is left to
        // the new object's default.
        BaseValue product = new FixedBinaryData(connection);
        product.count = count;
        System.arraycopy(buffer, 0, product.buffer, 0, count);
        return product;
    }

}
