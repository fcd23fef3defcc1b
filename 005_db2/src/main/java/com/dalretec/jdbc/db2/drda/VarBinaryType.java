package com.dalretec.jdbc.db2.drda;

import com.dalretec.db2util.IUtilCacheableArgs;
import com.dalretec.db2util.UtilByteArrayCache;
import com.dalretec.jdbc.db2base.DrdaWriteContext;
import com.dalretec.jdbc.db2base.DataValue;
import com.dalretec.jdbc.db2base.DrdaReadContext;

import java.sql.SQLException;

/**
 * Variable-length binary column handled with the same fixed length framing as BinaryType,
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
    public void writeRequest(DrdaOutputStream output, DrdaWriteContext columnType) throws com.dalretec.db2util.DRDAProtocolException, SQLException {
        byte[] data = super.info.dbInfo.getBytes(-1, super.connection.errorFactory);
        // Data shorter than length is followed by zero fill. Data longer than length is
        // cut to length.
        if (data.length > super.info.length)
            data = copyRange(data, 0, super.info.length);
        output.writeBytes(data);
        // pad short values with zero bytes up to the column length
        if (data.length < super.info.length)
            output.fillBytes((byte) 0, super.info.length - data.length);
    }

    @Override
    public void readResponse(DrdaInputReader inputReader, DrdaReadContext readContext) throws com.dalretec.db2util.DRDAProtocolException, SQLException {
        // The buffer is grown through the cache to at least length bytes, and exactly
        // length bytes are read into it.
        bytes = super.connection.byteArrayCache.ensureCapacity(this.bytes, super.info.length);
        inputReader.inputStream.readBytes(bytes, 0, super.info.length);
    }

    @Override
    public void setLengths(int precision, int scale, int maxLength, long lobLen) {
        super.info.length = precision;
        super.info.precision = precision;
        super.info.scale = 0;
        super.info.flags = 0;
        // displaySize is the precision doubled. For example, a precision of 100 gives 200.
        super.info.displaySize = precision << 1;
    }

    @Override
    public void readHeader(DrdaInputReader inputReader, DrdaReadContext readContext) throws com.dalretec.db2util.DRDAProtocolException, SQLException {
        super.info.length = inputReader.inputStream.readShort();
        super.info.precision = super.info.length;
        super.info.scale = 0;
        super.info.flags = 0;
        super.info.displaySize = super.info.length << 1;
    }

    @Override
    public DataValue fetchRow(int row, DrdaColumn columnInfo) throws com.dalretec.db2util.DRDAProtocolException, SQLException {
        DataValue data = super.connection.valueFactory.newBytesValue();
        // The copy is limited to length bytes so that slack left in the reused buffer is
        // excluded.
        data.setValue(copyRange(bytes, 0, super.info.length));
        return data;
    }

    @Override
    public void finish() throws com.dalretec.db2util.DRDAProtocolException, SQLException {
        super.info.dbInfo.setValue(copyRange(bytes, 0, super.info.length));
    }

    @Override
    public void initCache(IUtilCacheableArgs args) {
        super.initCache(args);
        // Resetting to the shared empty array means the next readResponse obtains a fresh buffer
        // from the cache.
        bytes = UtilByteArrayCache.EMPTY;
    }

    @Override
    public void releaseCache(IUtilCacheableArgs args) {
        // Returns the buffer to the connection cache, but the field keeps pointing at it until
        // initCache runs.
        super.connection.byteArrayCache.release(bytes);
    }
}
