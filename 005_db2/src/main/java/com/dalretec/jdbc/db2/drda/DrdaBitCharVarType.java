package com.dalretec.jdbc.db2.drda;

import com.dalretec.db2util.IUtilCacheableArgs;
import com.dalretec.db2util.UtilByteArrayCache;
import com.dalretec.db2util.UtilException;
import com.dalretec.jdbc.db2base.DataValue;
import com.dalretec.jdbc.db2base.DrdaReadContext;
import com.dalretec.jdbc.db2base.DrdaWriteContext;

import java.sql.SQLException;
import java.sql.Types;

/**
 * Varying-length bit-character column that behaves like the fixed one but writes with its own
 * encoding.
 */
public class DrdaBitCharVarType extends ColumnValue {

    private static String footprint = "$Revision: #2 $";
    byte[] buffer;
    private int length;

    public DrdaBitCharVarType(DrdaContext context) {
        super(context);
        codePoint = 50;
        maxLength = 448;

        nullable = false;
        readOnly = false;
        searchable = false;
        lengthPrefixed = true;
        autoIncrement = false;
    }

    @Override
    public void encode(DrdaOutputStream writer, DrdaWriteContext context) throws UtilException, SQLException {
        String data;
        if (requestState.value.jdbcType == Types.BIT || requestState.value.jdbcType == Types.BOOLEAN) {
            // BIT and BOOLEAN input is written as "1" or "0"; other types use their string form.
            data = requestState.value.isBoolean(this.context.encoding) ? "1" : "0";
        } else {
            data = requestState.value.getStringWithLength(-1, this.context.encoding);
        }
        // Uses the varying bit encoding, the only difference from the fixed bit-character handler.
        writer.writeEncodedStringAlt(data, this.context.bitVarEncoding);
    }

    @Override
    public void readData(DrdaInputReader reader, DrdaReadContext context) throws UtilException, SQLException {
        // The prefix is a byte count; the saved length keeps later copies within the value.
        length = reader.input.readShort();
        buffer = this.context.byteArrayCache.grow(buffer, length);
        reader.input.readFully(this.buffer, 0, length);
    }

    @Override
    public DataValue createValueHolder(int maxRows, DrdaColumn metaData) throws UtilException, SQLException {
        DataValue u;
        // The binary setting chooses raw bytes or decoded text; storeValue must make the same
        // choice.
        if (requestState.binary) {
            u = this.context.valueFactory.newBinaryValue();
            u.setValue(readBytes(this.buffer, 0, length));
        } else {
            u = this.context.valueFactory.newStringValue();
            // The text path needs a request converter; no default is substituted.
            u.setValue(requestState.converter.decode(buffer, 0, length));
        }
        return u;
    }

    @Override
    public void storeValue() throws UtilException, SQLException {
        if (requestState.binary) {
            requestState.value.setValue(readBytes(this.buffer, 0, length));
        } else {
            String data = requestState.converter.decode(buffer, 0, length);
            requestState.value.setValue(data);
        }
    }

    @Override
    public void resetBuffer(IUtilCacheableArgs args) {
        super.resetBuffer(args);
        buffer = UtilByteArrayCache.DEFAULT_BUFFER;
    }

    @Override
    public void releaseBuffer(IUtilCacheableArgs args) {
        this.context.byteArrayCache.release(buffer);
    }

}
