package com.dalretec.jdbc.db2.drda;

import com.dalretec.db2util.DRDAProtocolException;
import com.dalretec.db2util.IUtilCacheableArgs;
import com.dalretec.db2util.UtilByteArrayCache;
import com.dalretec.jdbc.db2base.DrdaReadContext;
import com.dalretec.jdbc.db2base.DrdaWriteContext;
import com.dalretec.jdbc.db2base.ResultValue;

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
    public void encode(DrdaOutputStream out, DrdaWriteContext ctx) throws DRDAProtocolException, SQLException {

        String string;
        if (info.dbInfo.sqlType == Types.BIT || info.dbInfo.sqlType == Types.BOOLEAN) {
            // Booleans become "1" or "0" before encoding, so they take the same fixed-width path.
            string = info.dbInfo.getBoolean(connection.encoding) ? "1" : "0";
        } else {
            string = info.dbInfo.getString(-1, connection.encoding);
        }

        // The string is written at the fixed width fetchCount, filled with the connection's
        // padByte.
        out.writeFixedString(string, connection.varchar4Converter, info.fetchCount, connection.padByte);
    }

    /**
     * Fill the local buffer with a value retrieved from the target server.
     **/
    @Override
    public void readResponse(DrdaInputReader reader, DrdaReadContext response) throws DRDAProtocolException, SQLException {

        // A non-zero indicator byte means NULL. The buffer and length then keep the previous row.
        isSuspended = reader.inputStream.readByte() != 0;
        if (!isSuspended) {
            // Twice fetchCount bytes are read, e.g. a fetchCount of 10 reads 20 bytes.
            buffer = connection.byteArrayCache.resize(buffer, info.fetchCount << 1);
            // length takes the count that readFully returns, and decoding uses it rather than the
            // requested size.
            length = reader.inputStream.readFully(buffer, 0, info.fetchCount << 1);
        }
    }

    @Override
    public void setLengths(int columnCount, int rowCount, int blockCount, long blockSize) {

        info.fetchCount = columnCount;
        info.fetchOrientation = columnCount;
        info.rowCount = 0;
        info.blockSize = 0;
        // The shift doubles the count, e.g. 10 becomes 20. readHeader uses the same rule for the
        // count it reads.
        info.cursorKind = (columnCount << 1);
    }

    @Override
    public void readHeader(DrdaInputReader reader, DrdaReadContext response) throws DRDAProtocolException, SQLException {

        info.fetchCount = reader.inputStream.readShort();
        info.fetchOrientation = info.fetchCount;
        info.rowCount = 0;
        info.blockSize = 0;
        info.cursorKind = (info.fetchCount << 1);
    }

    /**
     * Return an end user result value for the current fetch.
     **/
    @Override
    public ResultValue fetchRow(int rowCount, DrdaColumn column)
            throws DRDAProtocolException, SQLException {

        ResultValue value = connection.context.newStringValue();
        // The null flag is checked first because buffer and length are stale when the column is
        // null.
        if (isSuspended) {
            value.setNull();
        } else {
            value.set(info.requestBuffer.decodeString(buffer, 0, length));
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
            String str = info.requestBuffer.decodeString(buffer, 0, length);
            info.dbInfo.setString(str);
        }
    }

    @Override
    public void initCache(IUtilCacheableArgs callArgs) {
        super.initCache(callArgs);
        // Starting from the shared default array lets the first resize supply a real buffer.
        buffer = UtilByteArrayCache.DEFAULT_ARRAY;
    }

    @Override
    public void releaseCache(IUtilCacheableArgs callArgs) {
        // This returns the buffer to the cache, so it must not be read again until initCache.
        connection.byteArrayCache.release(buffer);
    }
}
