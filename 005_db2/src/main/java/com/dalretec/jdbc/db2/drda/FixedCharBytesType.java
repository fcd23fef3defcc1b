package com.dalretec.jdbc.db2.drda;

import com.dalretec.db2util.DRDAProtocolException;
import com.dalretec.db2util.IUtilCacheableArgs;
import com.dalretec.db2util.UtilByteArrayCache;
import com.dalretec.jdbc.db2base.DrdaReadContext;
import com.dalretec.jdbc.db2base.DrdaWriteContext;
import com.dalretec.jdbc.db2base.DataValue;

import java.sql.SQLException;

/**
 * Fixed length SQL type.
 **/
public class FixedCharBytesType extends ColumnValue {

    private static String footprint = "$Revision: #1 $";

    byte[] buffer;

    public FixedCharBytesType(DrdaContext context) {
        super(context);
        super.rowCount = 39;
        columnCount = 453;
        hasData = true;
        isInitialized = true;
        isSuspended = false;
        isEnabled = false;
    }

    /**
     * Encode a value before passing it to the target server.
     **/
    @Override
    public void writeRequest(DrdaOutputStream out, DrdaWriteContext ctx) throws DRDAProtocolException, SQLException {

        // Short values are padded with zero bytes up to length, e.g. 5 bytes with length 8
        // get 3 zeros. A longer value is cut to length.
        byte[] bytes = info.dbInfo.getBytes(-1, connection.errorFactory);
        if (bytes.length > info.length)
            bytes = copyRange(bytes, 0, info.length);
        out.writeBytes(bytes);
        if (bytes.length < info.length)
            out.fillBytes((byte)0, info.length - bytes.length );
    }

    /**
     * Fill the local buffer with a value retrieved from the target server.
     **/
    @Override
    public void readResponse(DrdaInputReader reader, DrdaReadContext response) throws DRDAProtocolException, SQLException {
        // A non-zero indicator byte means NULL. The buffer is then neither resized nor read.
        isSuspended = reader.inputStream.readByte() != 0;
        if (!isSuspended) {
            // Exactly length bytes are always read, so setLengths or readHeader must have set
            // length for this column first.
            buffer = connection.byteArrayCache.ensureCapacity(buffer, info.length);
            reader.inputStream.readBytes(buffer, 0, info.length);
        }
    }

    @Override
    public void setLengths(int columnCount, int rowCount, int blockCount, long blockSize) {

        info.length = columnCount;
        info.precision = columnCount;
        info.scale = 0;
        info.flags = 0;
        // The shift doubles the count, e.g. 12 becomes 24. readHeader uses the same rule.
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

        DataValue value = connection.valueFactory.newBytesValue();
        // The null flag is checked first, since the buffer still holds an earlier row when the
        // column is null.
        if (isSuspended) {
            value.setNull();
        } else {
            // The value spans exactly length bytes, matching what readResponse read.
            value.setValue(copyRange(buffer, 0, info.length));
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
            info.dbInfo.setNull(2);
        } else {
            info.dbInfo.setValue(copyRange(buffer, 0, info.length));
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
    public void releaseCache(IUtilCacheableArgs callArgs ) {
        // This returns the buffer to the cache, so it must not be read again until initCache.
        connection.byteArrayCache.release(buffer);
    }
}
