/*
 * Holds one column value sent with a two-byte byte count. readResponse reads a null indicator and,
 * if the value is not null, the count and that many bytes into a cached buffer. fetchRow and
 * finish use info.outputOnly to choose between a copy of the raw bytes and a string decoded with
 * info.requestBuffer, or produce a null. writeRequest sends the parameter as text through the
 * server's single-byte converter, and initCache and releaseCache manage the data buffer.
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

public class LongVarBinaryValue extends ColumnValue {

    private static String footprint = "$Revision: #2 $";

    /**
     * Cached receive buffer that may exceed the value; only the first length bytes are used.
     */
    byte[] data;
    private int length;

    public LongVarBinaryValue(DrdaContext context) {
        super(context);
        rowCount = 0x33;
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

        // BIT and BOOLEAN parameters are written as "1" or "0"; every other type goes out as its
        // string form.
        if (info.dbInfo.sqlType == Types.BIT || info.dbInfo.sqlType == Types.BOOLEAN)
            data = info.dbInfo.getBoolean(connection.errorFactory) ? "1" : "0";
        else
            data = info.dbInfo.getString(-1, connection.errorFactory);

        os.writeVarchar2WithConverter(data, connection.serverSbcsConverter);

    }


    @Override
    public void readResponse(DrdaInputReader is, DrdaReadContext st) throws DRDAProtocolException, SQLException {

        // A nonzero indicator byte marks null, and then no length or data is read.
        isSuspended = (is.inputStream.readByte() != 0);
        if (!isSuspended) {
            // Unlike the double-byte value class, this count is already in bytes: 0x0100 reads 256
            // bytes, at most 65535.
            length = is.inputStream.readUnsignedShort();
            data = connection.byteArrayCache.ensureCapacity(data, length);
            is.inputStream.readBytes(data, 0, length);
        }

    }


    @Override
    public DataValue fetchRow(int resultType, DrdaColumn column) throws DRDAProtocolException, SQLException {

        DataValue v;

        // When outputOnly is set the result is a copy of the raw bytes; otherwise the bytes are
        // decoded as text.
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
    public void releaseCache(IUtilCacheableArgs args) {
        // Returns the buffer to the connection's cache; after initCache this is the shared empty
        // array.
        connection.byteArrayCache.release(data);
    }


    @Override
    public void initCache(IUtilCacheableArgs args) {
        super.initCache(args);
        // Clearing data after super.initCache keeps a later releaseCache from releasing a buffer
        // still held elsewhere.
        data = UtilByteArrayCache.EMPTY;
    }

}
