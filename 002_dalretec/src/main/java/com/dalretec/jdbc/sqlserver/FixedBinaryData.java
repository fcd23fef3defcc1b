package com.dalretec.jdbc.sqlserver;

import com.dalretec.jdbc.sqlserver.tds.TdsMessage;
import com.dalretec.jdbc.mysqlbase.BaseConnection;
import com.dalretec.jdbc.sqlserverbase.BaseData;
import com.dalretec.jdbc.sqlserverbase.BaseData;
import com.dalretec.mysqlutil.LocalizedException;

import java.sql.SQLException;

/**
 * Fixed four-byte binary value.
 */
public class FixedBinaryData extends SmallDateTimeValue implements PacketListener {

    /**
     * Four bytes with no length prefix. Each read sets length to 4 and clears isNull.
     */
    public FixedBinaryData(BaseConnection connection) {
        super(connection, 153);
    }

    public void onToken(TdsMessage msg) throws SQLException {
        try {
            msg.session.readBytes(data, 0, 4);
            length = 4;
            isNull = false;
        } catch (LocalizedException ex) {
            throw connection.getExceptions().createException(ex);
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
        } catch (LocalizedException ex) {
            throw connection.getExceptions().createException(ex);
        }
    }

    /* Create a deep copy of this value.
     * @return a BaseData object identical to the one being copied
     */
    @Override
    public BaseData duplicate() throws SQLException {
        // Only the first length bytes are copied into the new object's data; isNull is left to
        // the new object's default.
        FixedBinaryData product = new FixedBinaryData(connection);
        product.length = length;
        System.arraycopy(data, 0, product.data, 0, length);
        return product;
    }

}
