package com.dalretec.jdbc.db2.drda;

import com.dalretec.db2util.DRDAProtocolException;
import com.dalretec.db2util.IUtilCacheableArgs;
import com.dalretec.db2util.UtilByteArrayCache;
import com.dalretec.jdbc.db2base.DrdaReadContext;
import com.dalretec.jdbc.db2base.DrdaWriteContext;
import com.dalretec.jdbc.db2base.DataValue;

import java.sql.SQLException;
import java.sql.Types;

/**
 * This is used for fixed length double byte char data.
 **/
public class GraphicType extends ColumnValue {

    private static String footprint = "$Revision: #2 $";

    byte[] buffer;
    int length;

    public GraphicType(DrdaContext context) {
        super(context);
        super.rowCount = 55;
        super.columnCount = 469;
        hasData = true;
        isInitialized = true;
        isSuspended = false;
        isClosed = true;
        isTerminal = true;
        isEnabled = false;
    }

    /**
     * Encode a value before passing it to the target server.
     **/
    @Override
    public void writeRequest(DrdaOutputStream out, DrdaWriteContext ctx) throws DRDAProtocolException, SQLException {

        String string;
        if (info.dbInfo.sqlType == Types.BIT || info.dbInfo.sqlType == Types.BOOLEAN) {
            // Booleans become "1" or "0" before encoding, so they take the same fixed-width path.
            string = info.dbInfo.getBoolean(connection.errorFactory) ? "1" : "0";
        } else {
            string = info.dbInfo.getString(-1, connection.errorFactory);
        }

        // The string is written at the fixed width length, filled with the DBCS space byte.
        out.writeFixedString(string, connection.serverDbcsConverter, info.length, connection.dbcsSpaceByte);
    }

    /**
     * Fill the local buffer with a value retrieved from the target server.
     **/
    @Override
    public void readResponse(DrdaInputReader reader, DrdaReadContext response) throws DRDAProtocolException, SQLException {

        // A non-zero indicator byte means NULL. The buffer and length then keep the previous row.
        isSuspended = reader.inputStream.readByte() != 0;
        if (!isSuspended) {
            // Twice length bytes are read, e.g. a length of 10 reads 20 bytes.
            buffer = connection.byteArrayCache.ensureCapacity(buffer, info.length << 1);
            // length takes the count that readBytes returns, and decoding uses it rather than the
            // requested size.
            length = reader.inputStream.readBytes(buffer, 0, info.length << 1);
        }
    }

    @Override
    public void setLengths(int columnCount, int rowCount, int blockCount, long blockSize) {

        info.length = columnCount;
        info.precision = columnCount;
        info.scale = 0;
        info.flags = 0;
        // The shift doubles the count, e.g. 10 becomes 20. readHeader uses the same rule for the
        // count it reads.
        info.displaySize = (columnCount << 1);
    }

    @Override
    public void readHeader(DrdaInputReader reader, DrdaReadContext response) throws DRDAProtocolException, SQLException {

        info.length = reader.inputStream.readShort();
        info.precision = info.length;
        info.scale = 0;
        info.flags = 0;
        info.displaySize = (info.length << 1);
    }

    /**
     * Return an end user result value for the current fetch.
     **/
    @Override
    public DataValue fetchRow(int rowCount, DrdaColumn column)
            throws DRDAProtocolException, SQLException {

        DataValue value = connection.valueFactory.newStringValue();
        // The null flag is checked first because buffer and length are stale when the column is
        // null.
        if (isSuspended) {
            value.setNull();
        } else {
            value.setValue(info.requestBuffer.decode(buffer, 0, length));
        }

        return value;
    }

    /**
     * Pass the current fetch value to the output buffer.
     **/
    @Override
    public void finish()
            throws DRDAProtocolException, SQLException {

        if (isSuspended) {
            info.dbInfo.setNull(10);
        } else {
            String str = info.requestBuffer.decode(buffer, 0, length);
            info.dbInfo.setValue(str);
        }
    }

    @Override
    public void initCache(IUtilCacheableArgs callArgs) {
        super.initCache(callArgs);
        // Starting from the shared default array lets the first ensureCapacity supply a real
        // buffer.
        buffer = UtilByteArrayCache.EMPTY;
    }

    @Override
    public void releaseCache(IUtilCacheableArgs callArgs) {
        // This returns the buffer to the cache, so it must not be read again until initCache.
        connection.byteArrayCache.release(buffer);
    }
}
