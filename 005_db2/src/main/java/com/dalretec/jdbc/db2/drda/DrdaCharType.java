package com.dalretec.jdbc.db2.drda;

import com.dalretec.db2util.IUtilCacheableArgs;
import com.dalretec.db2util.UtilByteArrayCache;
import com.dalretec.db2util.UtilConverter;
import com.dalretec.db2util.UtilException;
import com.dalretec.jdbc.db2base.CharValue;
import com.dalretec.jdbc.db2base.DataValue;
import com.dalretec.jdbc.db2base.DrdaReadContext;
import com.dalretec.jdbc.db2base.DrdaWriteContext;

import java.sql.SQLException;

/**
 * Column handler for a fixed-length character value; the length read from the header sets both the
 * byte count read and the scale.
 */
public class DrdaCharType extends ColumnValue {

    private static String footprint = "$Revision: #1 $";
    byte[] buffer;

    public DrdaCharType(DrdaContext context) {
        super(context);
        codePoint = 36;
        maxLength = 392;

        nullable = false;
        readOnly = false;
        searchable = false;
        autoIncrement = false;
    }

    @Override
    public void encode(DrdaOutputStream writer, DrdaWriteContext context) throws UtilException, SQLException {

        String data;
        // Type 10 values already hold a string, so they skip the encoding conversion used for
        // every other type.
        if (requestState.value.getType() == 10) {
            data = requestState.value.getString();
        } else {
            data = requestState.value.getStringValue(this.context.encoding).toString();
        }
        writer.writeString(data, codePoint, requestState.resultType);
    }

    @Override
    public void readData(DrdaInputReader reader, DrdaReadContext context) throws UtilException, SQLException {
        // The header length is reused as the byte count, so readHeader or setDescriptor must run
        // before this.
        buffer = this.context.byteArrayCache.resize(buffer, requestState.sqlType);
        reader.input.readFully(buffer, 0, requestState.sqlType);
    }

    @Override
    public void setDescriptor(int sqlType, int precision, int scale, long length) {
        requestState.sqlType = sqlType;
        requestState.resultType = sqlType;
        requestState.offset = 0;
        // Byte length equals the descriptor value itself, so no separate length field is kept.
        requestState.byteLength = sqlType;
        // A descriptor of 19 gives scale 0; any other value gives value minus 20, for example 25
        // gives scale 5.
        if (sqlType == 19) {
            requestState.scale = 0;
        } else {
            requestState.scale = sqlType - 20;
        }
    }

    @Override
    public void readHeader(DrdaInputReader reader, DrdaReadContext context) throws UtilException, SQLException {
        requestState.sqlType = reader.input.readShort();
        requestState.resultType = requestState.sqlType;
        requestState.offset = 0;
        requestState.byteLength = requestState.sqlType;
        if (requestState.sqlType == 19) {
            requestState.scale = 0;
        } else {
            requestState.scale = requestState.sqlType - 20;
        }
    }

    @Override
    public DataValue createValueHolder(int maxRows, DrdaColumn metaData) throws UtilException, SQLException {
        // Both holder paths fall back to the context's default converter when none is set on the
        // request.
        CharValue u = (CharValue) this.context.valueFactory.newCharValue();
        UtilConverter converter = (requestState.converter != null) ? requestState.converter : this.context.defaultConverter;
        u.init(buffer, converter, requestState.scale);
        return u;
    }

    @Override
    public void storeValue() throws UtilException, SQLException {
        UtilConverter converter = (requestState.converter != null) ? requestState.converter : this.context.defaultConverter;
        CharValue u = new CharValue();
        u.init(buffer, converter, requestState.scale);
        requestState.value.setValue(u);
    }

    @Override
    public void resetBuffer(IUtilCacheableArgs args) {
        super.resetBuffer(args);
        // Points at the shared default buffer so a later resize starts fresh instead of reusing
        // released memory.
        buffer = UtilByteArrayCache.DEFAULT_BUFFER;
    }

    @Override
    public void releaseBuffer(IUtilCacheableArgs args) {
        context.byteArrayCache.release(buffer);
    }

}
