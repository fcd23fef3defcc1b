package com.dalretec.jdbc.sqlserver;

import com.dalretec.jdbc.sqlserver.tds.TdsMessage;
import com.dalretec.jdbc.sqlserverbase.BaseConnection;
import com.dalretec.jdbc.sqlserverbase.BaseData;
import com.dalretec.jdbc.sqlserverbase.BaseValue;
import com.dalretec.sqlserverutil.DriverException;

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
            msg.session.readBytes(buffer, 0, 4);
        } catch (DriverException ex) {
            throw connection.getExceptionFactory().toSQLException(ex);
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
        } catch (DriverException ex) {
            throw connection.getExceptionFactory().toSQLException(ex);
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
    public BaseData copy() throws SQLException {
        // The first count bytes of buffer are copied into the new object along with count.
        BaseValue product = new FourByteMoneyData(connection);
        product.count = count;
        System.arraycopy(buffer, 0, product.buffer, 0, count);
        return product;
    }

}
