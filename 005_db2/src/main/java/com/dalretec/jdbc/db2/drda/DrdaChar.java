package com.dalretec.jdbc.db2.drda;

import com.dalretec.db2util.IUtilCacheableArgs;
import com.dalretec.db2util.UtilByteArrayCache;
import com.dalretec.db2util.UtilException;
import com.dalretec.db2util.UtilTranscoder;
import com.dalretec.jdbc.db2base.BaseChar;
import com.dalretec.jdbc.db2base.BaseData;
import com.dalretec.jdbc.db2base.DrdaReadContext;
import com.dalretec.jdbc.db2base.DrdaWriteContext;

import java.sql.SQLException;

/**
 * Type handler for character data whose wire subtype is derived from the descriptor, optionally in
 * bit-data mode.
 */
public class DrdaChar extends DrdaTypeHandler
{
    // --------------------------------------------------------------------------------------------
    // Constants
    // --------------------------------------------------------------------------------------------
    private static String footprint = "$Revision: #1 $";

    // --------------------------------------------------------------------------------------------
    // Variables
    // --------------------------------------------------------------------------------------------
    byte[] buffer;
    /**
     * The connection bitData setting is copied at construction time; createResult and
     * storeParameter read the connection flag again instead of using this copy.
     */
    boolean bitFlag = false;

    // --------------------------------------------------------------------------------------------
    // Constructor.
    // --------------------------------------------------------------------------------------------
    public DrdaChar(DrdaContext context)
    {
        super(context);
        drdaType = 183;
        sqlType = 2449;
        varyingLength = true;
        resizable = true;
        isNull = false;
        fixedLength = false;
        bitFlag = this.context.connection.bitData;
    }

    // --------------------------------------------------------------------------------------------
    @Override
    public void writeDescriptor(DrdaOutputStream protocol, DrdaWriteContext types) throws UtilException, SQLException
    {
        protocol.writeByte(drdaType);
        int type = descriptor.length;
        int subType;

        // The subtype is derived from the descriptor length: 147 becomes 25, 160 becomes 38, and
        // any other value v becomes v - 122, so 150 becomes 28.
        switch (type) {
			case 147:
				subType = 25;
				break;
			case 160:
				subType = 38;
				break;
            default:
                subType = type - 122;
                break;
        }
        protocol.writeShort(subType);
    }

    // --------------------------------------------------------------------------------------------
    @Override
    public void writeParameter(DrdaOutputStream protocol, DrdaWriteContext types) throws UtilException, SQLException
    {
        String str;

        if (descriptor.parameter.getValueType() == 10) {
            str = descriptor.parameter.getStringValue();
        } else {
            str = descriptor.parameter.getObject(context.valueContext).toString();
        }
        int type = descriptor.precision;
        int subType;

        // The subtype is taken from precision here rather than length: 25 becomes 0, and any other
        // value v becomes v - 122.
        switch (type) {
            case 25:
                subType = 0;
                break;
            default:
                subType = type - 122;
                break;
        }
        protocol.writeString(str, drdaType, subType);
    }

    // --------------------------------------------------------------------------------------------
    @Override
    public void readParameter(DrdaInputReader protocol, DrdaReadContext drdaRC) throws UtilException, SQLException
    {
        // A nonzero indicator byte means NULL; otherwise a two-byte length precedes the data.
        isNull = (protocol.input.readByte() != 0);
        if (!isNull) {
            // The length is a signed short, so a value above 32767 reads as negative and reaches
            // ensureCapacity and read unchanged.
            short len = protocol.input.readShort();
            buffer = context.byteArrayCache.ensureCapacity(buffer, len);
            protocol.input.read(buffer, 0, len);
        }
    }

    // --------------------------------------------------------------------------------------------
    @Override
    public void setDescriptor(int scale, int len, int precision, long dataID)
    {
        // Only the scale argument is used; length, precision and display size all mirror it.
        descriptor.length = scale;
        descriptor.precision = scale;
        descriptor.flags = 0;
        descriptor.displaySize = descriptor.length;
        // 147 gives scale 0; any other value v gives v - 148, so 150 gives 2. The same mapping
        // appears in readDescriptor.
        switch (scale) {
            case 147:
                descriptor.scale = 0;
                break;
            default:
                descriptor.scale = scale - 121 - 27;
                break;
        }
    }


    // --------------------------------------------------------------------------------------------
    @Override
    public void readDescriptor(DrdaInputReader protocol, DrdaReadContext drdaRC) throws UtilException, SQLException
    {
        descriptor.length = protocol.input.readShort();
        descriptor.precision = descriptor.length;
        descriptor.flags = 0;
        descriptor.displaySize = descriptor.length;
        switch (descriptor.length) {
            case 147:
                descriptor.scale = 0;
                break;
            default:
                descriptor.scale = descriptor.length - 121 - 27;
                break;
        }
    }


    // --------------------------------------------------------------------------------------------
    @Override
    public BaseData createResult(int row, DrdaColumn result) throws UtilException, SQLException
    {
        BaseChar v = (BaseChar) context.connection.newChar();
        if (isNull)
            v.setNull();
        else
        {
            UtilTranscoder transcoder = (descriptor.transcoder != null) ? descriptor.transcoder : context.defaultTranscoder;
            // The connection's bitData flag decides how the bytes are interpreted, with the same
            // transcoder fallback used in storeParameter.
            v.setData(buffer, transcoder, descriptor.scale, context.connection.bitData);
        }
        return v;
    }

    // --------------------------------------------------------------------------------------------
    @Override
    public void storeParameter() throws UtilException, SQLException
    {
        if (isNull)
            descriptor.parameter.setValue(116);
        else
        {
            UtilTranscoder transcoder = (descriptor.transcoder != null) ? descriptor.transcoder : context.defaultTranscoder;
            BaseChar v = new BaseChar();
            v.setData(buffer, transcoder, descriptor.scale, context.connection.bitData);
            descriptor.parameter.setValue(v);
        }
    }

    // --------------------------------------------------------------------------------------------
    // Overrides
    // --------------------------------------------------------------------------------------------
    @Override
    public void initFromCache(IUtilCacheableArgs args)
    {
        super.initFromCache(args);
        buffer = UtilByteArrayCache.EMPTY;

    }

    // --------------------------------------------------------------------------------------------
    @Override
    public void releaseToCache(IUtilCacheableArgs args)
    {
        context.byteArrayCache.release(buffer);
    }
}
