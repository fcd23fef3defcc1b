package com.dalretec.jdbc.db2.drda;

import com.dalretec.db2util.UtilException;
import com.dalretec.jdbc.db2base.BaseData;
import com.dalretec.jdbc.db2base.DrdaReadContext;
import com.dalretec.jdbc.db2base.DrdaWriteContext;

import java.sql.SQLException;

/**
 * Handles protocol data for SMALLINT values.
 */
public class DrdaSmallInt extends DrdaTypeHandler
{
    // --------------------------------------------------------------------------------------------
    // Constants
    // --------------------------------------------------------------------------------------------
    private static String footprint = "$Revision: #1 $";

	// --------------------------------------------------------------------------------------------
	// Variables
	// --------------------------------------------------------------------------------------------
	short value;
    
    // --------------------------------------------------------------------------------------------
	// Constructor.
    // --------------------------------------------------------------------------------------------
	public DrdaSmallInt(DrdaContext context)
    {
		super(context);
        // SMALLINT fits in two bytes; precision 5 allows 32767, and the display size of 6 leaves
        // room for the sign.
        drdaType = 4;
        sqlType = 500;
       	varyingLength = false;
        resizable = false;
        isNull = false;
    }

    // --------------------------------------------------------------------------------------------
    @Override
    public void writeParameter(DrdaOutputStream protocol, DrdaWriteContext decoder) throws UtilException, SQLException
    {
        protocol.writeShort(descriptor.parameter.getShort(context.valueContext));
    }

    // --------------------------------------------------------------------------------------------
    @Override
    public void readParameter(DrdaInputReader protocol, DrdaReadContext drdaRC) throws UtilException, SQLException
    {
        // The byte order is set on the shared input before reading, so it also affects later reads
        // from the same stream.
        protocol.input.littleEndian = context.littleEndian;
        value = protocol.input.readShort();        
    }

    // --------------------------------------------------------------------------------------------
    @Override
    public void setDescriptor(int scale, int len, int precision, long dataID)
    {
        descriptor.precision = 5;
        descriptor.displaySize = 6;
        descriptor.length = scale;
        descriptor.flags = 0;
        descriptor.scale = 0;
    }

    // --------------------------------------------------------------------------------------------
    @Override
    public void readDescriptor(DrdaInputReader protocol, DrdaReadContext drdaRC) throws UtilException, SQLException
    {
        descriptor.length = protocol.input.readShort();
        descriptor.precision = 5;
        descriptor.flags = 0;
        descriptor.scale = 0;
        descriptor.displaySize = 6;
    }

    // --------------------------------------------------------------------------------------------
    @Override
    public BaseData createResult(int row, DrdaColumn result) throws UtilException, SQLException
    {
        BaseData v = context.connection.newShort();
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
