/*
 * Holds one column value sent with a two-byte byte count. readResponse reads a null indicator and,
 * if the value is not null, the count and that many bytes into a cached buffer. fetchRow and
 * finish return either a copy of those bytes or a decoded string, chosen by info.outputOnly, or a
 * null when the indicator was set. writeRequest sends the parameter as text through the server's
 * mixed converter, and the data buffer is reset in initCache and returned in releaseCache.
 */
package com.dalretec.jdbc.db2.drda;

import com.dalretec.db2util.IUtilCacheableArgs;
import com.dalretec.db2util.UtilByteArrayCache;
import com.dalretec.db2util.DRDAProtocolException;
import com.dalretec.jdbc.db2base.DrdaWriteContext;
import com.dalretec.jdbc.db2base.DataValue;
import com.dalretec.jdbc.db2base.DrdaReadContext;

import java.sql.SQLException;
import java.sql.Types;

public class VarBinaryValue extends ColumnValue {

    private static String footprint = "$Revision: #2 $";

    /**
     * Receive buffer from the connection's byte-array cache; values use only its first length
     * bytes.
     */
    byte[] data;
    private int length;

    public VarBinaryValue(DrdaContext context) {
        super(context);
        rowCount = 0x3f;
        columnCount = 449;
        hasData = true;
        isInitialized = true;
        isSuspended = false;
        isTerminal = true;
        isEnabled = false;

    }


    @Override
    public void writeRequest(DrdaOutputStream os, DrdaWriteContext rs) throws DRDAProtocolException, SQLException {
        String data;


        // BIT and BOOLEAN parameters become the text "1" or "0" before conversion; other types use
        // their string form.
        if (info.dbInfo.sqlType == Types.BIT || info.dbInfo.sqlType == Types.BOOLEAN)
            data = info.dbInfo.getBoolean(connection.errorFactory) ? "1" : "0";
        else
            data = info.dbInfo.getString(-1, connection.errorFactory);

        // The two-byte length is written before the text: writeVarchar2WithConverter is used here,
        // while the double-byte class uses the four-byte variant.
        os.writeVarchar2WithConverter(data, connection.serverMixedConverter);

    }


    @Override
    public void readResponse(DrdaInputReader is, DrdaReadContext st) throws DRDAProtocolException, SQLException {

        // A nonzero indicator means null; the rest of the value is then absent and data keeps its
        // old contents.
        isSuspended = (is.inputStream.readByte() != 0);
        if (!isSuspended) {
            // The count is in bytes, so a value of 300 reads exactly 300 bytes; the two-byte field
            // caps it at 65535.
            length = is.inputStream.readUnsignedShort();
            // ensureCapacity reuses the current buffer when it already holds length bytes.
            data = connection.byteArrayCache.ensureCapacity(data, length);
            is.inputStream.readBytes(data, 0, length);
        }

    }


    @Override
    public DataValue fetchRow(int resultType, DrdaColumn column) throws DRDAProtocolException, SQLException {

        DataValue v;

        // outputOnly picks a byte result over decoding the bytes as text with the column codec.
        if (info.outputOnly) {
            v = connection.valueFactory.newBytesValue();
            if (isSuspended)
                v.setNull();
            else
                v.setValue(copyRange(data, 0, length));
        } else {
            v = connection.valueFactory.newStringValue();
            if (isSuspended)
                v.setNull();
            else
                v.setValue(info.requestBuffer.decode(data, 0, length));
        }

        return v;
    }


    @Override
    public void finish() throws DRDAProtocolException, SQLException {
        if (info.outputOnly) {
            if (isSuspended)
                info.dbInfo.setNull(2);
            else
                info.dbInfo.setValue(copyRange(data, 0, length));
        } else {
            if (isSuspended)
                info.dbInfo.setNull(10);
            else
                info.dbInfo.setValue(info.requestBuffer.decode(data, 0, length));
        }

    }


    @Override
    public void initCache(IUtilCacheableArgs args) {
        super.initCache(args);
        // Dropping the buffer reference here means releaseCache after initCache releases only the
        // empty array.
        data = UtilByteArrayCache.EMPTY;
    }

    @Override
    public void releaseCache(IUtilCacheableArgs args) {
        // Returns the buffer to the connection's cache for reuse.
        connection.byteArrayCache.release(data);
    }

}
