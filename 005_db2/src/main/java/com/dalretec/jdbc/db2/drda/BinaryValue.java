package com.dalretec.jdbc.db2.drda;

import com.dalretec.db2util.IUtilCacheableArgs;
import com.dalretec.db2util.UtilByteArrayCache;
import com.dalretec.db2util.UtilException;
import com.dalretec.jdbc.db2base.BaseStatementContext;
import com.dalretec.jdbc.db2base.BaseValue;
import com.dalretec.jdbc.db2base.DrdaReadContext;

import java.sql.SQLException;
import java.sql.Types;

// Value class whose length on the wire is counted in double-byte characters
public class BinaryValue extends ColumnValue {

    private static String footprint = "$Revision: #2 $";

    byte[] data;
    int length;

    public BinaryValue(DrdaContext context) {
        super(context);
        drdaType = 0x39;
        sqlType = 465;
        variableLength = true;
        isReadable = true;
        isNull = false;
        doubleByte = true;
        isString = true;
        scaled = false;

    }


    @Override
    public void writeValue(DrdaOutputStream os, BaseStatementContext rs) throws UtilException, SQLException {
        String data;


        // Booleans are sent as the text "1" or "0" rather than through getString.
        if (descriptor.value.jdbcType == Types.BIT || descriptor.value.jdbcType == Types.BOOLEAN)
            data = descriptor.value.getBoolean(session.conversionContext) ? "1" : "0";
        else
            data = descriptor.value.getString(-1, session.conversionContext);

        // Written with the wide codec, matching the double-byte length counted on read.
        os.writeFixedString(data, session.wideCodec);

    }


    @Override
    public void readValue(DrdaInputReader is, DrdaReadContext st) throws UtilException, SQLException {

        isNull = (is.input.readIndicator() != 0);
        if (!isNull) {
            // The count on the wire is in two-byte characters, so it is shifted left to get bytes:
            // a count of 5 reads 10 bytes.
            length = is.input.readUnsignedShort() << 1;
            // The buffer may be larger than length from an earlier row; only the first length
            // bytes are meaningful.
            data = session.byteCache.ensureCapacity(data, length);
            is.input.readFully(data, 0, length);
        }

    }


    @Override
    public BaseValue openResult(int resultType, DrdaColumn column) throws UtilException, SQLException {

        BaseValue v = session.settings.newStringValue();

        // A null value still returns a fresh string value, only marked null.
        if (isNull)
            v.setNull();
        else
            v.setValue(descriptor.codec.decode(data, 0, length));

        return v;
    }


    @Override
    public void sendValue() throws UtilException, SQLException {
        if (isNull)
            descriptor.value.setType(10);
        else
            descriptor.value.setValue(descriptor.codec.decode(data, 0, length));
    }


    @Override
    public void restore(IUtilCacheableArgs args) {
        super.restore(args);
        // Resets to the shared empty array so a cached buffer is not reused after restore; recycle
        // releases whatever data holds at that time.
        data = UtilByteArrayCache.EMPTY;
    }

    @Override
    public void recycle(IUtilCacheableArgs args) {
        session.byteCache.release(data);
    }

}
