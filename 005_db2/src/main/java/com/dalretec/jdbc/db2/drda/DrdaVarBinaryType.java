/*
 * Carries a variable binary column with no character conversion. writeRequest frames the
 * parameter's bytes behind a short byte count. readResponse reads the same framing into a pooled
 * buffer and records the count. readHeader and setLengths fill the descriptor with the length,
 * zero scale and a display size of twice the length. fetchRow and finish both wrap the first
 * length bytes. They rely on readResponse having set buffer and length for the current value.
 * initCache and releaseCache tie the buffer to the connection's byte-array cache.
 */
package com.dalretec.jdbc.db2.drda;

import com.dalretec.db2util.IUtilCacheableArgs;
import com.dalretec.db2util.UtilByteArrayCache;
import com.dalretec.db2util.DRDAProtocolException;
import com.dalretec.jdbc.db2base.DataValue;
import com.dalretec.jdbc.db2base.DrdaReadContext;
import com.dalretec.jdbc.db2base.DrdaWriteContext;

import java.sql.SQLException;

public class DrdaVarBinaryType extends ColumnValue {

    private static String footprint = "$Revision: #1 $";
    byte[] buffer;
    /**
     * Byte count of the value now in buffer; it is separate from info.length, which readHeader
     * sets.
     */
    private int length;


    public DrdaVarBinaryType(DrdaContext context) {
        super(context);
        rowCount = 40;
        columnCount = 448;

        hasData = false;
        isInitialized = false;
        isSuspended = false;
        isEnabled = false;
    }

    @Override
    public void writeRequest(DrdaOutputStream writer, DrdaWriteContext context) throws DRDAProtocolException, SQLException {

        // The parameter's bytes come from the getter that takes -1 and the error factory.
        byte[] data = info.dbInfo.getBytes(-1, this.connection.errorFactory);
        // This short count is the framing that readResponse later reads back.
        writer.writeShort(data.length);
        writer.writeBytes(data);
    }

    @Override
    public void readResponse(DrdaInputReader reader, DrdaReadContext context) throws DRDAProtocolException, SQLException {
        length = reader.inputStream.readShort();
        // ensureCapacity only enlarges, so the buffer may be longer than the current value; the length field
        // bounds it.
        buffer = this.connection.byteArrayCache.ensureCapacity(buffer, length);
        reader.inputStream.readBytes(this.buffer, 0, length);
    }

    @Override
    public void setLengths(int sqlType, int precision, int scale, long length) {
        // Only sqlType is read; for example, 40 gives length and precision 40, scale 0 and display
        // size 80.
        info.length = sqlType;
        info.precision = sqlType;
        info.flags = 0;
        info.scale = 0;        // no scale
        info.displaySize = sqlType << 1;
    }

    @Override
    public void readHeader(DrdaInputReader reader, DrdaReadContext context) throws DRDAProtocolException, SQLException {
        // Metadata only; the number of bytes in each value is read again in readResponse.
        info.length = reader.inputStream.readShort();
        info.precision = info.length;
        info.flags = 0;
        info.scale = 0;        // no scale
        info.displaySize = info.length << 1;
    }

    @Override
    public DataValue fetchRow(int maxRows, DrdaColumn metaData) throws DRDAProtocolException, SQLException {
        DataValue u = this.connection.valueFactory.newBytesValue();
        // Only bytes 0 to length are used, so leftover bytes from a longer earlier value never
        // show up.
        u.setValue(copyRange(this.buffer, 0, length));
        return u;
    }

    @Override
    public void finish() throws DRDAProtocolException, SQLException {
        info.dbInfo.setValue(copyRange(this.buffer, 0, length));
    }

    @Override
    public void initCache(IUtilCacheableArgs args) {
        super.initCache(args);
        // Resets to the shared empty array so the next readResponse takes its storage from the
        // cache.
        buffer = UtilByteArrayCache.EMPTY;
    }

    @Override
    public void releaseCache(IUtilCacheableArgs args) {
        connection.byteArrayCache.release(buffer);
    }

}
