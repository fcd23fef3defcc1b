package com.dalretec.jdbc.db2.drda;

import com.dalretec.db2util.IUtilCacheableArgs;
import com.dalretec.db2util.UtilByteArrayCache;
import com.dalretec.db2util.UtilException;
import com.dalretec.jdbc.db2base.DataValue;
import com.dalretec.jdbc.db2base.DrdaReadContext;
import com.dalretec.jdbc.db2base.DrdaWriteContext;

import java.sql.SQLException;

/**
 * Column handler for a variable-length binary value sent and received with a two-byte length
 * prefix.
 */
public class DrdaVarBinaryType extends ColumnValue {

    private static String footprint = "$Revision: #1 $";
    byte[] buffer;
    private int length;


    public DrdaVarBinaryType(DrdaContext context) {
        super(context);
        codePoint = 40;
        maxLength = 448;

        nullable = false;
        readOnly = false;
        searchable = false;
        autoIncrement = false;
    }

    @Override
    public void encode(DrdaOutputStream writer, DrdaWriteContext context) throws UtilException, SQLException {

        // The whole value is written, and its length prefix is a short, so the length must fit in
        // two bytes.
        byte[] data = requestState.value.getBytesWithLength(-1, this.context.encoding);
        writer.writeShort(data.length);
        writer.writeBytes(data);
    }

    @Override
    public void readData(DrdaInputReader reader, DrdaReadContext context) throws UtilException, SQLException {
        // The length is remembered so the holder copies only the bytes read, not the whole cached
        // buffer.
        length = reader.input.readShort();
        // Grow only enlarges, so the buffer may be longer than the current value; the length field
        // bounds it.
        buffer = this.context.byteArrayCache.grow(buffer, length);
        reader.input.readFully(this.buffer, 0, length);
    }

    @Override
    public void setDescriptor(int sqlType, int precision, int scale, long length) {
        requestState.sqlType = sqlType;
        requestState.resultType = sqlType;
        requestState.offset = 0;
        requestState.scale = 0;        // no scale
        // Byte length is twice the descriptor value, for example 10 gives 20.
        requestState.byteLength = sqlType << 1;
    }

    @Override
    public void readHeader(DrdaInputReader reader, DrdaReadContext context) throws UtilException, SQLException {
        requestState.sqlType = reader.input.readShort();
        requestState.resultType = requestState.sqlType;
        requestState.offset = 0;
        requestState.scale = 0;        // no scale
        requestState.byteLength = requestState.sqlType << 1;
    }

    @Override
    public DataValue createValueHolder(int maxRows, DrdaColumn metaData) throws UtilException, SQLException {
        DataValue u = this.context.valueFactory.newBinaryValue();
        u.setValue(readBytes(this.buffer, 0, length));
        return u;
    }

    @Override
    public void storeValue() throws UtilException, SQLException {
        requestState.value.setValue(readBytes(this.buffer, 0, length));
    }

    @Override
    public void resetBuffer(IUtilCacheableArgs args) {
        super.resetBuffer(args);
        buffer = UtilByteArrayCache.DEFAULT_BUFFER;
    }

    @Override
    public void releaseBuffer(IUtilCacheableArgs args) {
        context.byteArrayCache.release(buffer);
    }

}
