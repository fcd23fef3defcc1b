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
 * Double-byte, length-prefixed character column that also takes boolean input as "1" or "0".
 */
public class DrdaBooleanCharType extends ColumnValue {

    private static String footprint = "$Revision: #2 $";
    byte[] buffer;
    int length;

    public DrdaBooleanCharType(DrdaContext context) {
        super(context);
        codePoint = 56;
        maxLength = 464;

        nullable = false;
        readOnly = false;
        searchable = false;
        doubleByte = true;
        lengthPrefixed = true;
        autoIncrement = false;
    }

    @Override
    public void encode(DrdaOutputStream writer, DrdaWriteContext context) throws UtilException, SQLException {
        String data;
        // BIT and BOOLEAN values are sent as the text "1" or "0" instead of their string form.
        if (requestState.value.jdbcType == Types.BIT || requestState.value.jdbcType == Types.BOOLEAN) {
            data = requestState.value.isBoolean(this.context.encoding) ? "1" : "0";
        } else {
            data = requestState.value.getStringWithLength(-1, this.context.encoding);
        }
        writer.writeEncodedString(data, this.context.charEncoding);
    }

    @Override
    public void readData(DrdaInputReader reader, DrdaReadContext context) throws UtilException, SQLException {
        // The prefix counts two-byte characters, so it is doubled to get bytes; for example 5
        // gives 10.
        length = reader.input.readShort() << 1;
        buffer = this.context.byteArrayCache.grow(buffer, length);
        reader.input.readFully(this.buffer, 0, length);
    }

    @Override
    public DataValue createValueHolder(int maxRows, DrdaColumn metaData) throws UtilException, SQLException {
        DataValue u = this.context.valueFactory.newStringValue();
        // A converter must be set on the request; unlike the fixed character handler there is no
        // default fallback.
        u.setValue(requestState.converter.decode(buffer, 0, length));
        return u;
    }

    @Override
    public void storeValue() throws UtilException, SQLException {
        String data = requestState.converter.decode(buffer, 0, length);
        requestState.value.setValue(data);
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
