package com.dalretec.jdbc.db2.drda;

import com.dalretec.db2util.IUtilCacheableArgs;
import com.dalretec.db2util.UtilByteArrayCache;
import com.dalretec.db2util.UtilException;
import com.dalretec.jdbc.db2base.BaseData;
import com.dalretec.jdbc.db2base.DrdaReadContext;
import com.dalretec.jdbc.db2base.DrdaWriteContext;

import java.sql.SQLException;

/**
 * Handles string data that is written through the context's string encoder.
 */
public class DrdaEncodedString extends DrdaTypeHandler
{
    // --------------------------------------------------------------------------------------------
    // Constants
    // --------------------------------------------------------------------------------------------
    private static String footprint = "$Revision: #2 $";

	// --------------------------------------------------------------------------------------------
	// Variables
	// --------------------------------------------------------------------------------------------
	byte[] buffer;
	/**
	 * Count returned by read, which can be shorter than the descriptor length.
	 */
	int length;

    // --------------------------------------------------------------------------------------------
    // Constructor.
    // --------------------------------------------------------------------------------------------
	public DrdaEncodedString(DrdaContext context)
    {
		super(context);
        drdaType = 48;
        sqlType = 452;
        varyingLength = false;
        resizable = false;
        isNull = false;
        encoded = true;
        fixedLength = false;
	}

    // --------------------------------------------------------------------------------------------
    @Override
    public void writeParameter(DrdaOutputStream protocol, DrdaWriteContext decoder) throws UtilException, SQLException
    {
        String str;
        // Bit and boolean JDBC types, -7 and 16, are sent as the text 1 or 0.
        if ( descriptor.parameter.jdbcType == -7 || descriptor.parameter.jdbcType == 16)
            str = descriptor.parameter.getBoolean(context.valueContext) ? "1" : "0";
        else
            str = descriptor.parameter.getString(-1, context.valueContext);
        // The encoder pads or fits the value to the descriptor length using the context pad mode.
        protocol.writeEncodedString(str, context.stringEncoder, descriptor.length, context.padMode);
    }

    // --------------------------------------------------------------------------------------------
    @Override
    public void readParameter(DrdaInputReader protocol, DrdaReadContext drdaRC) throws UtilException, SQLException
    {
        // There is no null indicator for this type, so exactly the descriptor length is requested
        // on every read.
        buffer = context.byteArrayCache.ensureLength(buffer, descriptor.length);
        length = protocol.input.read(buffer, 0, descriptor.length);
    }

    // --------------------------------------------------------------------------------------------
    @Override
    public BaseData createResult(int row, DrdaColumn result) throws UtilException, SQLException
    {
        BaseData v;
        if ( descriptor.binary )
        {
            v = context.connection.newBytes();
            v.setValue( copyBytes(buffer, 0, length) );
        }
        else
        {
            v = context.connection.newString();
            // Decoding uses the descriptor transcoder with no fallback to the context default, so
            // it must be set for non-binary columns.
            v.setValue( descriptor.transcoder.decode(buffer, 0, length) );
        }
        return v;
    }

    // --------------------------------------------------------------------------------------------
    @Override
    public void storeParameter() throws UtilException, SQLException
    {
        if ( descriptor.binary )
            descriptor.parameter.setValue( copyBytes(buffer, 0, length ) );
        else
        {
            String str = descriptor.transcoder.decode(buffer, 0, length);
            descriptor.parameter.setValue(str);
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
