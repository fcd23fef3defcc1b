package com.dalretec.jdbc.db2.drda;

import com.dalretec.db2util.UtilException;
import com.dalretec.jdbc.db2base.BaseData;
import com.dalretec.jdbc.db2base.DrdaReadContext;
import com.dalretec.jdbc.db2base.DrdaWriteContext;

import java.sql.SQLException;

/**
 * Handles protocol data for BIGINT values.
 */
public class DrdaBigInt extends DrdaTypeHandler
{
    // --------------------------------------------------------------------------------------------
    // Constants
    // --------------------------------------------------------------------------------------------
    private static String footprint = "$Revision: #1 $";

	// --------------------------------------------------------------------------------------------
	// Variables
	// --------------------------------------------------------------------------------------------
	long value;
    
    // --------------------------------------------------------------------------------------------
	// Constructor.
    // --------------------------------------------------------------------------------------------
	public DrdaBigInt(DrdaContext context)
    {
		super(context);
        drdaType = 22;
        sqlType = 492;
       	varyingLength = false;
        resizable = false;
        isNull = false;
        // Servers of type 8 below level 2 use transfer mode 3 for BIGINT; all others keep the
        // default.
        if ( context.serverType == 8 && context.serverLevel < 2) 
            transferMode = 3;
    }

    // --------------------------------------------------------------------------------------------
    @Override
    public void writeParameter(DrdaOutputStream protocol, DrdaWriteContext decoder) throws UtilException, SQLException
    {
        protocol.writeLong(descriptor.parameter.getLong(context.valueContext));
    }

    // --------------------------------------------------------------------------------------------
    @Override
    public void readParameter(DrdaInputReader protocol, DrdaReadContext drdaRC) throws UtilException, SQLException
    {
        // Byte order follows the context flag, as in the INTEGER handler.
        if ( context.littleEndian )
            value = protocol.input.readLong();
        else
            value = protocol.input.readLongBigEndian();
    }

    // --------------------------------------------------------------------------------------------
    @Override
    public void setDescriptor(int scale, int len, int precision, long dataID)
    {
        // BIGINT is up to 19 digits; the display size of 20 adds the sign.
        descriptor.precision = 19;
        descriptor.displaySize = 20;
        descriptor.length = scale;
        descriptor.flags = 0;
        descriptor.scale = 0;
    }

    // --------------------------------------------------------------------------------------------
    @Override
    public void readDescriptor(DrdaInputReader protocol, DrdaReadContext drdaRC) throws UtilException, SQLException
    {
        descriptor.length = protocol.input.readShort();
        descriptor.precision = 19;
        descriptor.flags = 0;
        descriptor.scale = 0;
        descriptor.displaySize = 20;
    }

    // --------------------------------------------------------------------------------------------
    @Override
    public BaseData createResult(int row, DrdaColumn result) throws UtilException, SQLException
    {
        BaseData v = context.connection.newLong();
        v.setValue( value );
        return v;
    }

    // --------------------------------------------------------------------------------------------
    @Override
    public void storeParameter() throws UtilException, SQLException
    {
        descriptor.parameter.setValue( value );
    }
}
