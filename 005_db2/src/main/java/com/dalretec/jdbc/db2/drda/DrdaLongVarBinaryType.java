package com.dalretec.jdbc.db2.drda;

import com.dalretec.db2util.IUtilCacheableArgs;
import com.dalretec.db2util.UtilByteArrayCache;
import com.dalretec.db2util.UtilException;
import com.dalretec.jdbc.db2base.DataValue;
import com.dalretec.jdbc.db2base.DrdaReadContext;
import com.dalretec.jdbc.db2base.DrdaWriteContext;

import java.sql.SQLException;

/**
 * Long variable-length binary handler; its wire handling is the same as the variable-length binary
 * handler with a different code point and limit.
 */
public class DrdaLongVarBinaryType extends ColumnValue {

    private static String footprint = "$Revision: #1 $";
    byte[] buffer;
    private int length;


    public DrdaLongVarBinaryType(DrdaContext context) {
        super(context);
        codePoint = 194;
        maxLength = 908;

        nullable = false;
        readOnly = false;
        searchable = false;
        autoIncrement = false;
    }

    @Override
    public void encode(DrdaOutputStream writer, DrdaWriteContext context) throws UtilException, SQLException {

        // The length prefix is a short, so values over its range cannot be represented here.
        byte[] data = requestState.value.getBytesWithLength(-1, this.context.encoding);
        writer.writeShort(data.length);
        writer.writeBytes(data);
    }

    @Override
    public void readData(DrdaInputReader reader, DrdaReadContext context) throws UtilException, SQLException {
        // The stored length bounds later copies because the grown buffer can hold stale trailing
        // bytes.
        length = reader.input.readShort();
        buffer = this.context.byteArrayCache.grow(buffer, length);
        reader.input.readFully(buffer, 0, length);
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
        // Copies out only the first length bytes so the pooled buffer can be reused afterwards.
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
