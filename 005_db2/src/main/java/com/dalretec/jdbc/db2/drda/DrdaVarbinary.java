package com.dalretec.jdbc.db2.drda;

import com.dalretec.db2util.IUtilCacheableArgs;
import com.dalretec.db2util.UtilByteArrayCache;
import com.dalretec.db2util.UtilException;
import com.dalretec.jdbc.db2base.BaseData;
import com.dalretec.jdbc.db2base.DrdaReadContext;
import com.dalretec.jdbc.db2base.DrdaWriteContext;

import java.sql.SQLException;

/**
 * Type handler for varying-length binary data; bytes are copied out of a reusable buffer for each
 * result.
 */
public class DrdaVarbinary extends DrdaTypeHandler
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
	 * Number of valid bytes in the buffer; the buffer itself may be longer because it is reused.
	 */
	private int length;

    // --------------------------------------------------------------------------------------------
    // Constructor.
    // --------------------------------------------------------------------------------------------
	public DrdaVarbinary(DrdaContext context)
    {
		super(context);
        drdaType = 41;
        sqlType = 449;
        varyingLength = true;
        resizable = true;
        isNull = false;
        fixedLength = false;
	}

    // --------------------------------------------------------------------------------------------
    @Override
    public void writeParameter(DrdaOutputStream out, DrdaWriteContext types) throws UtilException, SQLException
    {
        byte[] bytes = descriptor.parameter.getBytes(-1, context.valueContext);
        // A two-byte length prefix precedes the raw bytes, so values longer than a short can hold
        // cannot be framed correctly.
        out.writeShort(bytes.length);
        out.writeBytes(bytes);
    }


    // --------------------------------------------------------------------------------------------
    @Override
    public void readParameter(DrdaInputReader protocol, DrdaReadContext drdaRC) throws UtilException, SQLException
    {
        isNull = (protocol.input.readByte() != 0);
        if (!isNull) {
            length = protocol.input.readShort();

            // ensureLength is used here rather than the ensureCapacity call used by the character
            // handlers.
            this.buffer = context.byteArrayCache.ensureLength(buffer, length);
            protocol.input.read(buffer, 0, length);            
        }
    }

    // --------------------------------------------------------------------------------------------
    @Override
    public void setDescriptor(int scale, int len, int precision, long dataID)
    {
        descriptor.length = scale;
        descriptor.precision = scale;
        descriptor.flags = 0;
        descriptor.scale = 0;
        // Each byte shows as two characters, so a length of 10 gives a display size of 20.
        descriptor.displaySize = scale << 1; // two display characters per byte
    }
    
    // --------------------------------------------------------------------------------------------
    @Override
    public void readDescriptor(DrdaInputReader protocol, DrdaReadContext drdaRC) throws UtilException, SQLException
    {
        descriptor.length = protocol.input.readShort();
        descriptor.precision = descriptor.length;
        descriptor.flags = 0;
        descriptor.scale = 0;
        descriptor.displaySize = descriptor.length << 1; // two display characters per byte
    }

    // --------------------------------------------------------------------------------------------
    @Override
    public BaseData createResult(int row, DrdaColumn result) throws UtilException, SQLException
    {
        BaseData v = context.connection.newBytes();
        if ( isNull )
            v.setNull();
        else
        {
            // The bytes are copied so the returned value does not share the reusable buffer.
            v.setValue( copyBytes(buffer, 0, length) );
        }
        return v;
    }

    // --------------------------------------------------------------------------------------------
    @Override
    public void storeParameter() throws UtilException, SQLException
    {
        if ( isNull )
            descriptor.parameter.setValue( 2 );
        else
        {
            descriptor.parameter.setValue( copyBytes(buffer, 0, length) );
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
