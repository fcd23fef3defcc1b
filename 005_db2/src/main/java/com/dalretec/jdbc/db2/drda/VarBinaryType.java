package com.dalretec.jdbc.db2.drda;

import com.dalretec.db2util.IUtilCacheableArgs;
import com.dalretec.db2util.UtilByteArrayCache;
import com.dalretec.jdbc.db2base.ColumnTypeInfo;
import com.dalretec.jdbc.db2base.DataValue;
import com.dalretec.jdbc.db2base.DrdaReadContext;

import java.sql.SQLException;

/**
 * Variable-length binary column handled with the same fixed fetchCount framing as BinaryType,
 * using a cached receive buffer.
 */
public class VarBinaryType extends ColumnValue {
    private static String footprint = "$Revision: #1 $";
    byte[] bytes;

    public VarBinaryType(final DrdaContext connection) {
        super(connection);
        super.rowCount = 192;
        super.columnCount = 912;
        this.hasData = false;
        this.isInitialized = false;
        this.isSuspended = false;
        this.isEnabled = false;
    }

    @Override
    public void writeValue(DrdaOutputStream output, ColumnTypeInfo columnType) throws com.dalretec.db2util.DRDAProtocolException, SQLException {
        byte[] data = super.info.dbInfo.getBytes(-1, super.connection.errorFactory);
        // Data shorter than fetchCount is followed by zero fill. Data longer than fetchCount is
        // written in full.
        output.writeBytes(data);
        // pad short values with zero bytes up to the column length
        if (data.length < super.info.fetchCount)
            output.fillBytes((byte) 0, super.info.fetchCount - data.length);
    }

    @Override
    public void readResponse(DrdaInputReader inputReader, DrdaReadContext readContext) throws com.dalretec.db2util.DRDAProtocolException, SQLException {
        // The buffer is grown through the cache to at least fetchCount bytes, and exactly
        // fetchCount bytes are read into it.
        bytes = super.connection.byteArrayCache.ensureCapacity(this.bytes, super.info.fetchCount);
        inputReader.inputStream.readBytes(bytes, 0, super.info.fetchCount);
    }

    @Override
    public void setLengths(int precision, int scale, int maxLength, long lobLen) {
        super.info.fetchCount = precision;
        super.info.fetchOrientation = precision;
        super.info.rowCount = 0;
        super.info.blockSize = 0;
        // cursorKind is the precision doubled. For example, a precision of 100 gives 200.
        super.info.cursorKind = precision << 1;
    }

    @Override
    public void readHeader(DrdaInputReader inputReader, DrdaReadContext readContext) throws com.dalretec.db2util.DRDAProtocolException, SQLException {
        super.info.fetchCount = inputReader.inputStream.readShort();
        super.info.fetchOrientation = super.info.fetchCount;
        super.info.rowCount = 0;
        super.info.blockSize = 0;
        super.info.cursorKind = super.info.fetchCount << 1;
    }

    @Override
    public DataValue fetchRow(int row, DrdaColumn columnInfo) throws com.dalretec.db2util.DRDAProtocolException, SQLException {
        DataValue data = super.connection.connection.createBytesValue();
        // The copy is limited to fetchCount bytes so that slack left in the reused buffer is
        // excluded.
        data.setBytes(copyRange(bytes, 0, super.info.fetchCount));
        return data;
    }

    @Override
    public void finish() throws com.dalretec.db2util.DRDAProtocolException, SQLException {
        super.info.dbInfo.setBytes(copyRange(bytes, 0, super.info.fetchCount));
    }

    @Override
    public void acquireCache(IUtilCacheableArgs args) {
        super.acquireCache(args);
        // Resetting to the shared empty array means the next readResponse obtains a fresh buffer
        // from the cache.
        bytes = UtilByteArrayCache.EMPTY;
    }

    @Override
    public void releaseCache(IUtilCacheableArgs args) {
        // Returns the buffer to the connection cache, but the field keeps pointing at it until
        // acquireCache runs.
        super.connection.byteArrayCache.release(bytes);
    }
}
