package com.dalretec.jdbc.db2.drda;

import com.dalretec.db2util.DRDAProtocolException;
import com.dalretec.db2util.IUtilCacheableArgs;
import com.dalretec.db2util.UtilByteArrayCache;
import com.dalretec.jdbc.db2base.DrdaReadContext;
import com.dalretec.jdbc.db2base.DrdaWriteContext;
import com.dalretec.jdbc.db2base.DataValue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.sql.SQLException;

/**
 * Long variable binary column. The wire form is a two-byte length prefix followed by that many raw
 * bytes. The bytes sit in a cached buffer that may be longer than the value.
 */
public class LongVarBinaryType extends ColumnValue {

    private static String footprint = "$Revision: #1 $";

    byte[] buffer;
    int length;

    public LongVarBinaryType(DrdaContext context) {
        super(context);
        super.rowCount = 42;
        super.columnCount = 456;
        hasData = false;
        isInitialized = false;
        isSuspended = false;
        isEnabled = false;
    }

    /**
     * Encode a value before passing it to the target server.
     **/
    @Override
    public void writeRequest(DrdaOutputStream out, DrdaWriteContext ctx) throws DRDAProtocolException, SQLException {

        byte[] bytes = info.dbInfo.getBytes(-1, connection.errorFactory);

        // This writes the layout readResponse reads back: the length first, then the bytes.
        out.writeShort(bytes.length);
        out.writeBytes(bytes);
    }

    /**
     * Fill the local buffer with a value retrieved from the target server.
     **/
    @Override
    public void readResponse(DrdaInputReader reader, DrdaReadContext response) throws DRDAProtocolException, SQLException {

        length = reader.inputStream.readShort() & 0xFFFF;
        // After ensureCapacity the buffer can be longer than the value, so every reader below uses
        // length, never buffer.length.
        buffer = connection.byteArrayCache.ensureCapacity(buffer, length);
        reader.inputStream.readBytes(buffer, 0, length);
    }

    /**
     * Convert buffer contents to a string.
     **/
    private final String asString()
            throws DRDAProtocolException {

        return info.requestBuffer.decode(buffer, 0, length);
    }

    /**
     * The stream reads the buffer in place, so a later row read into the same array changes what
     * it returns.
     */
    private final InputStream asStream() {
        return new ByteArrayInputStream(buffer, 0, length);
    }

    @Override
    public void setLengths(int columnCount, int rowCount, int blockCount, long blockSize) {

        info.length = columnCount;
        info.precision = columnCount;
        info.scale = 0;
        info.flags = 0;
        // The shift doubles the count, e.g. 20 becomes 40. readHeader applies the same rule to the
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
     * Return a new end user result value.
     **/
    @Override
    public DataValue fetchRow(int rowCount, DrdaColumn column)
            throws DRDAProtocolException, SQLException {

        DataValue value;
        // Without a binary charset the result is a byte stream over the buffer; with one, the
        // bytes are decoded to a string.
        if (connection.connection.binaryCharset == null || connection.connection.binaryCharset.length() == 0) {
            value = connection.valueFactory.newBinaryStreamValue();
            value.setValue(asStream());
        } else {
            value = connection.valueFactory.newStringValue();
            value.setValue(asString());
        }

        return value;
    }

    /**
     * Pass the current fetch value to the output buffer.
     **/
    @Override
    public void finish()
            throws DRDAProtocolException, SQLException {

        if (connection.connection.binaryCharset == null || connection.connection.binaryCharset.length() == 0) {
            info.dbInfo.setValue(asStream());
        } else {
            info.dbInfo.setValue(asString());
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
        // This hands the buffer back to the cache, so nothing may read it again until initCache
        // resets it.
        connection.byteArrayCache.release(buffer);
    }
}
