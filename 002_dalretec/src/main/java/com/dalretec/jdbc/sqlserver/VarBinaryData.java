package com.dalretec.jdbc.sqlserver;

import com.dalretec.jdbc.sqlserver.tds.TdsMessage;
import com.dalretec.jdbc.sqlserverbase.BaseConnection;
import com.dalretec.jdbc.sqlserverbase.BaseData;
import com.dalretec.sqlserverutil.DriverException;

import java.sql.SQLException;

/**
 * Nullable binary value with a one-byte length prefix.
 *
 */
public class VarBinaryData extends SmallDateTimeValue implements PacketListener {

    public VarBinaryData(BaseConnection connection) {
        super(connection, 165);
    }

    public void onToken(TdsMessage msg) throws SQLException {
        try {
            TdsSession session = msg.session;
            // Unsigned one-byte length from 0 to 255. Zero means NULL and leaves buffer and count
            // as they were.
            short len = session.readUnsignedByte();
            if (len != 0) {
                // buffer must have room for up to 255 bytes.
                session.readBytes(buffer, 0, len);
                count = len;
                isNull = false;
            } else {
                isNull = true;
            }
        } catch (DriverException ex) {
            throw connection.getExceptionFactory().toSQLException(ex);
        }
    }


    /**
     * The length must come from the prefix, so a caller-sized read always throws with SQLState
     * HY000.
     */
    public void onTokenAt(TdsMessage msg, int len) throws SQLException {
        throw new SQLException("It is a development-time error to call 'readVariantData' "
            + "on this BaseData object.", "HY000");
    }

    public void onEnd(TdsMessage msg) throws SQLException {
        try {
            TdsSession session = msg.session;
            short len = session.readUnsignedByte();
            if (len != 0) {
                session.skipBytes(len);
            }
        } catch (DriverException ex) {
            throw connection.getExceptionFactory().toSQLException(ex);
        }
    }

    /** Create a deep copy of this value.
     * @return a BaseData object identical to the one being copied
     */
    @Override
    public BaseData copy() throws SQLException {
        VarBinaryData product = new VarBinaryData(connection);
        // A NULL copy carries no bytes, so any stale count from an earlier read is not copied.
        if (isNull) {
            product.isNull = true;
        } else {
            product.isNull = false;
            product.count = count;
            System.arraycopy(buffer, 0, product.buffer, 0, count);
        }
        return product;
    }

}
