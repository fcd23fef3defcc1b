package com.dalretec.jdbc.db2.drda;

import com.dalretec.db2util.IUtilCacheableArgs;
import com.dalretec.db2util.UtilByteArrayCache;
import com.dalretec.db2util.UtilConverter;
import com.dalretec.db2util.UtilException;
import com.dalretec.jdbc.db2base.DataValue;
import com.dalretec.jdbc.db2base.DrdaReadContext;
import com.dalretec.jdbc.db2base.DrdaWriteContext;
import com.dalretec.jdbc.db2base.FlaggedCharValue;

import java.sql.SQLException;

/**
 * Column handler for a numeric value carried as text, stored in a flagged character holder.
 */
public class DrdaNumericType extends ColumnValue {

    private static String footprint = "$Revision: #1 $";
    byte[] buffer;
    boolean flag = false;

    public DrdaNumericType(DrdaContext context) {
        super(context);
        codePoint = 182;
        maxLength = 2448;

        nullable = false;
        readOnly = false;
        searchable = false;
        autoIncrement = false;

        // Captured once at construction; later holder creation reads the factory setting again
        // rather than this field.
        flag = this.context.valueFactory.useFlag;
    }

    @Override
    public void encodeMetadata(DrdaOutputStream writer, DrdaWriteContext context) throws UtilException, SQLException {

        writer.writeByte(codePoint);
        int type = requestState.sqlType;
        // Metadata length is 25 for type 147, 38 for type 160, otherwise type minus 122; for
        // example 130 gives 8.
        int length = (type == 147) ? 25 : (type == 160) ? 38 : (type - 122);
        writer.writeShort(length);
    }

    @Override
    public void encode(DrdaOutputStream writer, DrdaWriteContext context) throws UtilException, SQLException {

        String data;
        if (requestState.value.getType() == 10) {
            data = requestState.value.getString();
        } else {
            data = requestState.value.getStringValue(this.context.encoding).toString();
        }
        int resultType = requestState.resultType;
        // A result type of 25 writes length 0; otherwise type minus 122 is used, matching the
        // metadata rule.
        int length = (resultType == 25) ? 0 : (resultType - 122);
        writer.writeString(data, codePoint, length);
    }

    @Override
    public void readData(DrdaInputReader reader, DrdaReadContext context) throws UtilException, SQLException {
        // Unlike the character handler, the byte count comes from a short prefix in the data, not
        // from the header.
        int length = reader.input.readShort();
        buffer = this.context.byteArrayCache.resize(buffer, length);
        reader.input.readFully(buffer, 0, length);
    }

    @Override
    public void setDescriptor(int sqlType, int precision, int scale, long length) {
        requestState.sqlType = sqlType;
        requestState.resultType = sqlType;
        requestState.offset = 0;
        requestState.byteLength = sqlType;
        // Type 147 gives scale 0; other types give type minus 148, for example 150 gives scale 2.
        if (sqlType == 147) {
            requestState.scale = 0;
        } else {
            requestState.scale = sqlType - 121 - 27;
        }
    }

    @Override
    public void readHeader(DrdaInputReader reader, DrdaReadContext context) throws UtilException, SQLException {
        requestState.sqlType = reader.input.readShort();
        requestState.resultType = requestState.sqlType;
        requestState.offset = 0;
        requestState.byteLength = requestState.sqlType;
        if (requestState.sqlType == 147) {
            requestState.scale = 0;
        } else {
            requestState.scale = requestState.sqlType - 121 - 27;
        }
    }

    @Override
    public DataValue createValueHolder(int maxRows, DrdaColumn metaData) throws UtilException, SQLException {
        FlaggedCharValue u = (FlaggedCharValue) this.context.valueFactory.newCharValueFlagged();
        UtilConverter converter = (requestState.converter != null) ? requestState.converter : this.context.defaultConverter;
        // The flag passed here is read from the factory at call time, not from the field set in
        // the constructor.
        u.init(buffer, converter, requestState.scale, context.valueFactory.useFlag);
        return u;
    }

    @Override
    public void storeValue() throws UtilException, SQLException {
        UtilConverter converter = (requestState.converter != null) ? requestState.converter : this.context.defaultConverter;
        FlaggedCharValue u = new FlaggedCharValue();
        u.init(buffer, converter, requestState.scale, context.valueFactory.useFlag);
        requestState.value.setValue(u);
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
