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
 * Length-prefixed bit-character column that returns bytes or decoded text depending on the
 * request's binary setting.
 */
public class DrdaBitCharType extends ColumnValue {

    private static String footprint = "$Revision: #2 $";
    byte[] buffer;
    private int length;

    public DrdaBitCharType(DrdaContext context) {
        super(context);
        codePoint = 62;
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
        // BIT and BOOLEAN input is written as "1" or "0"; other types use their string form.
        if (requestState.value.jdbcType == Types.BIT || requestState.value.jdbcType == Types.BOOLEAN) {
            data = requestState.value.isBoolean(this.context.encoding) ? "1" : "0";
        } else {
            data = requestState.value.getStringWithLength(-1, this.context.encoding);
        }
        // Uses the context's bit encoding; the varying variant uses a different encoding setting.
        writer.writeEncodedStringAlt(data, this.context.bitEncoding);
    }

    @Override
    public void readData(DrdaInputReader reader, DrdaReadContext context) throws UtilException, SQLException {
        // Here the prefix counts bytes directly, unlike the double-byte handler, which doubles it.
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
