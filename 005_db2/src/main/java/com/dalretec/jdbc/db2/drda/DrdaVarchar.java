package com.dalretec.jdbc.db2.drda;

import com.dalretec.db2util.IUtilCacheableArgs;
import com.dalretec.db2util.UtilByteArrayCache;
import com.dalretec.db2util.UtilException;
import com.dalretec.db2util.UtilTranscoder;
import com.dalretec.jdbc.db2base.BaseData;
import com.dalretec.jdbc.db2base.BaseVarchar;
import com.dalretec.jdbc.db2base.DrdaReadContext;
import com.dalretec.jdbc.db2base.DrdaWriteContext;

import java.sql.SQLException;

/**
 * Type handler for varying-length character data; the null indicator and bytes are read into a
 * reusable buffer, and decoding is deferred to createResult or storeParameter.
 */
public class DrdaVarchar extends DrdaTypeHandler
{
    // --------------------------------------------------------------------------------------------
    // Constants
    // --------------------------------------------------------------------------------------------
    private static String footprint = "$Revision: #1 $";

	// --------------------------------------------------------------------------------------------
	// Variables
	// --------------------------------------------------------------------------------------------
	byte[] buffer;

    // --------------------------------------------------------------------------------------------
    // Constructor.
    // --------------------------------------------------------------------------------------------
	public DrdaVarchar(DrdaContext context)
    {
		super(context);
        drdaType = 37;
        sqlType = 393;
        varyingLength = true;
        resizable = true;
        isNull = false;
        fixedLength = false;
	}

    // --------------------------------------------------------------------------------------------
    @Override
    public void writeParameter(DrdaOutputStream out, DrdaWriteContext types) throws UtilException, SQLException
    {
        String str;
        // Value type 10 holds a string directly, so it is taken as is; any other value is
        // converted with toString(), which fails if getObject returns null.
        if (descriptor.parameter.getValueType() == 10) {
            str = descriptor.parameter.getStringValue();
        } else {
            str = descriptor.parameter.getObject(context.valueContext).toString();
        }
        // The descriptor precision travels with the string as the length argument, so it must
        // already have been set by setDescriptor or readDescriptor.
        out.writeString(str, drdaType, descriptor.precision);
    }


    // --------------------------------------------------------------------------------------------
    @Override
    public void readParameter(DrdaInputReader protocol, DrdaReadContext drdaRC) throws UtilException, SQLException
    {
        // A nonzero leading byte marks SQL NULL; in that case no data bytes follow and the buffer
        // keeps its old contents.
        isNull = (protocol.input.readByte() != 0);
        if (!isNull) {
            // The buffer is sized from the descriptor length rather than a length read from the
            // stream, so readDescriptor or setDescriptor must run first.
            buffer = context.byteArrayCache.ensureCapacity(buffer, descriptor.length);
            protocol.input.read(buffer, 0, descriptor.length);
        }
    }

    // --------------------------------------------------------------------------------------------
    @Override
    public void setDescriptor(int scale, int len, int precision, long dataID)
    {
        // Length, precision and display size all take the scale argument; the len and precision
        // arguments are ignored here.
        descriptor.length = scale;
        descriptor.precision = scale;
        descriptor.flags = 0;
        descriptor.displaySize = scale;
        // A value of 19 gives scale 0; any other value gives value - 20. For example, 21 gives 1
        // and 18 gives -1. The same rule appears in readDescriptor.
        if (scale == 19)
            descriptor.scale = 0;
        else
            descriptor.scale = scale - 20;
    }
    
    // --------------------------------------------------------------------------------------------
    @Override
    public void readDescriptor(DrdaInputReader protocol, DrdaReadContext drdaRC) throws UtilException, SQLException
    {
        // The two-byte length read here also sets precision, display size and the derived scale.
        descriptor.length = protocol.input.readShort();
        descriptor.precision = descriptor.length;
        descriptor.flags = 0;
        descriptor.displaySize = descriptor.length;
        if (descriptor.length == 19)
            descriptor.scale = 0;
        else
            descriptor.scale = descriptor.length - 20;
    }

    // --------------------------------------------------------------------------------------------
    @Override
    public BaseData createResult(int row, DrdaColumn result) throws UtilException, SQLException
    {
        BaseVarchar v = (BaseVarchar) context.connection.newVarchar();
        if (isNull)
            v.setNull();
        else
        {
            // A per-column transcoder takes priority; the context default is used only when none
            // is set on the descriptor.
            UtilTranscoder transcoder = (descriptor.transcoder != null) ? descriptor.transcoder : context.defaultTranscoder;
            v.setData(buffer, transcoder, descriptor.scale);
        }
        return v;
    }

    // --------------------------------------------------------------------------------------------
    @Override
    public void storeParameter() throws UtilException, SQLException
    {
        // A null value is stored as the type code 116 rather than as data.
        if (isNull)
            descriptor.parameter.setValue(116);
        else
        {
            UtilTranscoder transcoder = (descriptor.transcoder != null) ? descriptor.transcoder : context.defaultTranscoder;
            BaseVarchar v = new BaseVarchar();
            v.setData(buffer, transcoder, descriptor.scale);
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
        // Resetting to the shared empty array lets ensureCapacity allocate from the cache on the
        // next read.
        buffer = UtilByteArrayCache.EMPTY;
    }

    // --------------------------------------------------------------------------------------------
    @Override
    public void releaseToCache(IUtilCacheableArgs args)
    {
       // The buffer goes back to the cache; the handler must not use it again before initFromCache
       // runs.
       context.byteArrayCache.release(buffer);
    }
}
