/*
 * Moves a 32-bit integer between a parameter and the wire. writeRequest writes the parameter as an
 * int. readResponse reads four bytes, little-endian unless the connection's ebcdicFlag is set.
 * setLengths and readHeader fix precision 10 and display size 11, and take only the length from
 * the caller or the stream. fetchRow and finish return the last value read, so readResponse must
 * run before them, and the class has no null state.
 */
package com.dalretec.jdbc.db2.drda;

import com.dalretec.db2util.DRDAProtocolException;
import com.dalretec.jdbc.db2base.DataValue;
import com.dalretec.jdbc.db2base.DrdaReadContext;
import com.dalretec.jdbc.db2base.DrdaWriteContext;

import java.sql.SQLException;

/**
 * Handles protocol data for INTEGER values.
 */
public class DrdaInteger extends ColumnValue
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
        rowCount = 2;
        columnCount = 496;
       	hasData = false;
        isInitialized = false;
        isSuspended = false;
    }

    // --------------------------------------------------------------------------------------------
    @Override
    public void writeRequest(DrdaOutputStream protocol, DrdaWriteContext decoder) throws DRDAProtocolException, SQLException
    {
        // The connection's error factory is passed to getInt, so any failure to convert the
        // parameter to an int is raised through it.
        protocol.writeInt(info.dbInfo.getInt(connection.errorFactory));
    }

    // --------------------------------------------------------------------------------------------
    @Override
    public void readResponse(DrdaInputReader protocol, DrdaReadContext drdaRC) throws DRDAProtocolException, SQLException
    {
        // When ebcdicFlag is false the bytes are read little-endian, so 01 00 00 00 is read as 1,
        // while big-endian order would read it as 16777216.
        if ( ! connection.ebcdicFlag )
            value = protocol.inputStream.readLittleEndianInt();
        else
            value = protocol.inputStream.readBigEndianInt();
    }

    // --------------------------------------------------------------------------------------------
    @Override
    public void setLengths(int length, int len, int precision, long dataID)
    {
        // Ten digits cover 2147483647, and the display size of 11 adds a place for the minus sign
        // of -2147483648. Only the length argument is kept.
        info.precision = 10;
        info.displaySize = 11;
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
        info.precision = 10;
        info.flags = 0;
        info.scale = 0;
        info.displaySize = 11;
    }

    // --------------------------------------------------------------------------------------------
    @Override
    public DataValue fetchRow(int row, DrdaColumn result) throws DRDAProtocolException, SQLException
    {
        // Each call creates a new int value that holds the last value read.
        DataValue v = connection.valueFactory.newIntValue();
        v.setValue( value );
        return v;
    }

    // --------------------------------------------------------------------------------------------
    @Override
    public void finish() throws DRDAProtocolException, SQLException
    {
        // setInt is called here, where the BIGINT and SMALLINT handlers call setValue.
        info.dbInfo.setInt( value );
    }
}
