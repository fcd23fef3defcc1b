/*
 * Moves a 16-bit integer between a parameter and the wire. writeRequest writes the parameter as a
 * short. readResponse sets the input stream's byte order from ebcdicFlag and then reads two bytes.
 * setLengths and readHeader fix precision 5 and display size 6, and fetchRow and finish return the
 * last value read, with no null state.
 */
package com.dalretec.jdbc.db2.drda;

import com.dalretec.db2util.DRDAProtocolException;
import com.dalretec.jdbc.db2base.DataValue;
import com.dalretec.jdbc.db2base.DrdaReadContext;
import com.dalretec.jdbc.db2base.DrdaWriteContext;

import java.sql.SQLException;

/**
 * Handles protocol data for SMALLINT values.
 */
public class DrdaSmallInt extends ColumnValue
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
        rowCount = 4;
        columnCount = 500;
       	hasData = false;
        isInitialized = false;
        isSuspended = false;
    }

    // --------------------------------------------------------------------------------------------
    @Override
    public void writeRequest(DrdaOutputStream protocol, DrdaWriteContext decoder) throws DRDAProtocolException, SQLException
    {
        // The connection's error factory is passed to getShort, so any failure to convert the
        // parameter to a short is raised through it.
        protocol.writeShort(info.dbInfo.getShort(connection.errorFactory));
    }

    // --------------------------------------------------------------------------------------------
    @Override
    public void readResponse(DrdaInputReader protocol, DrdaReadContext drdaRC) throws DRDAProtocolException, SQLException
    {
        // The INTEGER and BIGINT handlers pick a read method instead, but this handler sets the
        // byte order as a field on the shared input stream, and the field keeps that setting after
        // this call.
        protocol.inputStream.bigEndian = connection.ebcdicFlag;
        value = protocol.inputStream.readShort();        
    }

    // --------------------------------------------------------------------------------------------
    @Override
    public void setLengths(int length, int len, int precision, long dataID)
    {
        // Five digits cover 32767, and the display size of 6 adds a place for the minus sign of
        // -32768. Only the length argument is kept.
        info.precision = 5;
        info.displaySize = 6;
        info.length = length;
        info.flags = 0;
        info.scale = 0;
    }

    // --------------------------------------------------------------------------------------------
    @Override
    public void readHeader(DrdaInputReader protocol, DrdaReadContext drdaRC) throws DRDAProtocolException, SQLException
    {
        // Only the two-byte length is read from the stream; the other fields match setLengths.
        info.length = protocol.inputStream.readShort();
        info.precision = 5;
        info.flags = 0;
        info.scale = 0;
        info.displaySize = 6;
    }

    // --------------------------------------------------------------------------------------------
    @Override
    public DataValue fetchRow(int row, DrdaColumn result) throws DRDAProtocolException, SQLException
    {
        // Each call creates a new short value that holds the last value read.
        DataValue v = connection.valueFactory.newShortValue();
        v.setValue( value );
        return v;
    }

    // --------------------------------------------------------------------------------------------
    @Override
    public void finish() throws DRDAProtocolException, SQLException
    {
        // The parameter always receives a number, because no null indicator is read for this type.
        info.dbInfo.setValue( value );
    }
}
