package com.dalretec.jdbc.db2.drda;

import com.dalretec.db2util.IUtilCacheableArgs;
import com.dalretec.db2util.UtilByteArrayCache;
import com.dalretec.jdbc.db2base.DrdaWriteContext;
import com.dalretec.jdbc.db2base.DataValue;
import com.dalretec.jdbc.db2base.DrdaReadContext;

import java.sql.SQLException;

/**
 * Fixed-length binary column whose length is info.length, and whose receive buffer is borrowed from
 * the connection's byte-array cache.
 */
public class BinaryType extends ColumnValue {
    private static String footprint = "$Revision: #1 $";
    byte[] bytes;

    public BinaryType(final DrdaContext connection) {
        super(connection);
        super.rowCount = 38;
        super.columnCount = 452;
        this.hasData = false;
        this.isInitialized = false;
        this.isSuspended = false;
        this.isEnabled = false;
    }

    @Override
    public void writeRequest(DrdaOutputStream output, DrdaWriteContext columnType) throws com.dalretec.db2util.DRDAProtocolException, SQLException {
        byte[] data = super.info.dbInfo.getBytes(-1, super.connection.errorFactory);
        // Values shorter than the length are zero-padded after this write. Longer values are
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
        // The cached buffer may end up longer than the length, so reads and copies use the length
        // rather than bytes.length.
        bytes = super.connection.byteArrayCache.ensureCapacity(this.bytes, super.info.length);
        inputReader.inputStream.readBytes(bytes, 0, super.info.length);
    }

    @Override
    public void setLengths(int precision, int scale, int maxLength, long lobLen) {
        super.info.length = precision;
        super.info.precision = precision;
        super.info.scale = 0;
        super.info.flags = 0;
        // The display size is twice the precision. For example, a precision of 8 gives 16.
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
        DataValue data = connection.valueFactory.newBytesValue();
        // Only the first length bytes form the value, because any bytes beyond them belong to
        // the reused buffer.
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
        // Starting from the shared empty array makes the first readResponse obtain a buffer of the
        // required size from the cache.
        bytes = UtilByteArrayCache.EMPTY;
    }

    @Override
    public void releaseCache(IUtilCacheableArgs args) {
        // The buffer goes back to the cache, but the field still refers to it until the next
        // initCache.
        super.connection.byteArrayCache.release(bytes);
    }
}
