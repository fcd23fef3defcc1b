package com.dalretec.jdbc.sqlserver;

import com.dalretec.jdbc.sqlserver.tds.TdsMessage;
import com.dalretec.jdbc.mysqlbase.BaseConnection;
import com.dalretec.jdbc.sqlserverbase.BaseData;
import com.dalretec.jdbc.sqlserverbase.BaseData;
import com.dalretec.mysqlutil.LocalizedException;

import java.sql.SQLException;

/**
 * Specialize SmallMoneyValue for a four-byte value read as raw bytes.
 *
 */
public class FourByteMoneyData extends SmallMoneyValue implements PacketListener {

    /**
     * Four raw bytes with no length prefix. isNull is fixed at false.
     */
    public FourByteMoneyData(BaseConnection connection) {
        super(connection, 65);
    }

    public void onToken(TdsMessage msg) throws SQLException {
        try {
            msg.session.readBytes(data, 0, 4);
        } catch (LocalizedException ex) {
            throw connection.getExceptions().createException(ex);
        }
    }

    /*
     * Row packet listener.
     */
    public void onTokenAt(TdsMessage msg, int len) throws SQLException {
        // Because the width is fixed, len is ignored and the read is the same as onToken.
        onToken(msg);
    }

    public void onEnd(TdsMessage msg) throws SQLException {
        try {
            // This must match the four bytes onToken reads to keep the session aligned.
            msg.session.skipBytes(4);
        } catch (LocalizedException ex) {
            throw connection.getExceptions().createException(ex);
        }
    }

    /*
     * This value is never SQL NULL.
     */
    @Override
    public boolean isNull() {
        return false;
    }

    /** Create a deep copy of this value.
     *
     * @return a BaseData object identical to the one being copied.
     */
    @Override
    public BaseData duplicate() throws SQLException {
        // The first length bytes of data are copied into the new object along with length.
        FourByteMoneyData product = new FourByteMoneyData(connection);
        product.length = length;
        System.arraycopy(data, 0, product.data, 0, length);
        return product;
    }

}
