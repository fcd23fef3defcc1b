package com.dalretec.jdbc.db2.drda;

import com.dalretec.db2util.IUtilCacheableArgs;
import com.dalretec.db2util.UtilByteArrayCache;
import com.dalretec.db2util.UtilException;
import com.dalretec.jdbc.db2base.BaseStatementContext;
import com.dalretec.jdbc.db2base.BaseValue;
import com.dalretec.jdbc.db2base.DrdaReadContext;

import java.sql.SQLException;
import java.sql.Types;

/**
 * Variable-length binary column whose wire length is a plain byte count.
 */
public class VarBinaryValue extends ColumnValue {

    private static String footprint = "$Revision: #2 $";

    byte[] data;
    private int length;

    public VarBinaryValue(DrdaContext context) {
        super(context);
        drdaType = 0x3f;
        sqlType = 449;
        variableLength = true;
        isReadable = true;
        isNull = false;
        isString = true;
        scaled = false;

    }


    @Override
    public void writeValue(DrdaOutputStream os, BaseStatementContext rs) throws UtilException, SQLException {
        String data;


        if (descriptor.value.jdbcType == Types.BIT || descriptor.value.jdbcType == Types.BOOLEAN)
            data = descriptor.value.getBoolean(session.conversionContext) ? "1" : "0";
        else
            data = descriptor.value.getString(-1, session.conversionContext);

        os.writeString(data, session.defaultCodec);

    }


    @Override
    public void readValue(DrdaInputReader is, DrdaReadContext st) throws UtilException, SQLException {

        isNull = (is.input.readIndicator() != 0);
        if (!isNull) {
            // Unlike BinaryValue, the length is already in bytes and is not doubled.
            length = is.input.readUnsignedShort();
            data = session.byteCache.ensureCapacity(data, length);
            is.input.readFully(data, 0, length);
        }

    }


    @Override
    public BaseValue openResult(int resultType, DrdaColumn column) throws UtilException, SQLException {

        BaseValue v;

        // asBytes picks a byte result over decoding the bytes as text with the column codec.
        if (descriptor.asBytes) {
            v = session.settings.newBytesValue();
            if (isNull)
                v.setNull();
            else
                v.setValue(copyBytes(data, 0, length));
        } else {
            v = session.settings.newStringValue();
            if (isNull)
                v.setNull();
            else
                v.setValue(descriptor.codec.decode(data, 0, length));
        }

        return v;
    }


    @Override
    public void sendValue() throws UtilException, SQLException {
        if (descriptor.asBytes) {
            // Null type code 2 is used for the byte form and 10 for the string form, matching the
            // non-null branches.
            if (isNull)
                descriptor.value.setType(2);
            else
                descriptor.value.setValue(copyBytes(data, 0, length));
        } else {
            if (isNull)
                descriptor.value.setType(10);
            else
                descriptor.value.setValue(descriptor.codec.decode(data, 0, length));
        }

    }


    @Override
    public void restore(IUtilCacheableArgs args) {
        super.restore(args);
        // Dropping the buffer reference here means recycle after restore releases only the empty
        // array.
        data = UtilByteArrayCache.EMPTY;
    }

    @Override
    public void recycle(IUtilCacheableArgs args) {
        session.byteCache.release(data);
    }

}
