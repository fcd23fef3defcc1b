package com.dalretec.jdbc.db2.drda;

import com.dalretec.db2util.UtilException;
import com.dalretec.jdbc.db2base.BaseData;
import com.dalretec.jdbc.db2base.DrdaReadContext;
import com.dalretec.jdbc.db2base.DrdaWriteContext;

import java.sql.SQLException;

/**
 * Handles protocol data for INTEGER values.
 */
public class DrdaInteger extends DrdaTypeHandler
{
    // --------------------------------------------------------------------------------------------
    // Constants
    // --------------------------------------------------------------------------------------------
    private static String footprint = "$Revision: #1 $";

	// --------------------------------------------------------------------------------------------
	// Variables
	// --------------------------------------------------------------------------------------------
	int value;
    
    // --------------------------------------------------------------------------------------------
	// Constructor.
    // --------------------------------------------------------------------------------------------
	public DrdaInteger(DrdaContext context)
    {
		super(context);
        drdaType = 2;
        sqlType = 496;
       	varyingLength = false;
        resizable = false;
        isNull = false;
    }

    // --------------------------------------------------------------------------------------------
    @Override
    public void writeParameter(DrdaOutputStream protocol, DrdaWriteContext decoder) throws UtilException, SQLException
    {
        protocol.writeInt(descriptor.parameter.getInt(context.valueContext));
    }

    // --------------------------------------------------------------------------------------------
    @Override
    public void readParameter(DrdaInputReader protocol, DrdaReadContext drdaRC) throws UtilException, SQLException
    {
        // Values are little-endian only when the context says so; otherwise they are read in
        // network order.
        if ( context.littleEndian )
            value = protocol.input.readInt();
        else
            value = protocol.input.readIntBigEndian();
    }

    // --------------------------------------------------------------------------------------------
    @Override
    public void setDescriptor(int scale, int len, int precision, long dataID)
    {
        // INTEGER is up to 10 digits; the display size of 11 adds the sign.
        descriptor.precision = 10;
        descriptor.displaySize = 11;
        descriptor.length = scale;
        descriptor.flags = 0;
        descriptor.scale = 0;
    }

    // --------------------------------------------------------------------------------------------
    @Override
    public void readDescriptor(DrdaInputReader protocol, DrdaReadContext drdaRC) throws UtilException, SQLException
    {
        descriptor.length = protocol.input.readShort();
        descriptor.precision = 10;
        descriptor.flags = 0;
        descriptor.scale = 0;
        descriptor.displaySize = 11;
    }

    // --------------------------------------------------------------------------------------------
    @Override
    public BaseData createResult(int row, DrdaColumn result) throws UtilException, SQLException
    {
        BaseData v = context.connection.newInt();
        v.setValue( value );
        return v;
    }

    // --------------------------------------------------------------------------------------------
    @Override
    public void storeParameter() throws UtilException, SQLException
    {
        descriptor.parameter.setInt( value );
    }
}
