package com.dalretec.jdbc.sqlserver;

import com.dalretec.jdbc.sqlserver.tds.TdsMessage;
import com.dalretec.jdbc.mysqlbase.BaseConnection;
import com.dalretec.jdbc.sqlserverbase.BaseData;
import com.dalretec.mysqlutil.LocalizedException;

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
            // Unsigned one-byte length from 0 to 255. Zero means NULL and leaves data and length
            // as they were.
            short len = session.readUnsignedByte();
            if (len != 0) {
                // data must have room for up to 255 bytes.
                session.readBytes(data, 0, len);
                length = len;
                isNull = false;
            } else {
                isNull = true;
            }
        } catch (LocalizedException ex) {
            throw connection.getExceptions().createException(ex);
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
        } catch (LocalizedException ex) {
            throw connection.getExceptions().createException(ex);
        }
    }

    /** Create a deep copy of this value.
     * @return a BaseData object identical to the one being copied
     */
    @Override
    public BaseData duplicate() throws SQLException {
        VarBinaryData product = new VarBinaryData(connection);
        // A NULL copy carries no bytes, so any stale length from an earlier read is not copied.
        if (isNull) {
            product.isNull = true;
        } else {
            product.isNull = false;
            product.length = length;
            System.arraycopy(data, 0, product.data, 0, length);
        }
        return product;
    }

}
