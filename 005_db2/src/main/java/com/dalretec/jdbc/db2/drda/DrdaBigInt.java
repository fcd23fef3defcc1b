/*
 * Moves a 64-bit integer between a parameter and the wire, and from the wire back into a result
 * value or the parameter. writeRequest writes the parameter as a long. readResponse reads eight
 * bytes into the value field, with the byte order chosen by the connection's ebcdicFlag.
 * setLengths and readHeader fill fixed descriptor metadata, and only the length comes from the
 * caller or the stream. fetchRow and finish both hand back whatever readResponse read last, so
 * readResponse must run first, and the class keeps no NULL state.
 */
package com.dalretec.jdbc.db2.drda;

import com.dalretec.db2util.DRDAProtocolException;
import com.dalretec.jdbc.db2base.DataValue;
import com.dalretec.jdbc.db2base.DrdaReadContext;
import com.dalretec.jdbc.db2base.DrdaWriteContext;

import java.sql.SQLException;

/**
 * Handles protocol data for BIGINT values.
 */
public class DrdaBigInt extends ColumnValue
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
	public DrdaBigInt(DrdaContext connection)
    {
		// The flags below are all set to false, and no method of this class reads them; blockSize
		// is changed only for the server version checked below.
		super(connection);
        rowCount = 22;
        columnCount = 492;
       	hasData = false;
        isInitialized = false;
        isSuspended = false;
        // Servers at version 8 below release 2 use transfer mode 3 for BIGINT; all others keep the
        // default.
        if ( connection.serverMajorVersion == 8 && connection.serverMinorVersion < 2) 
            blockSize = 3;
    }

    // --------------------------------------------------------------------------------------------
    @Override
    public void writeRequest(DrdaOutputStream protocol, DrdaWriteContext decoder) throws DRDAProtocolException, SQLException
    {
        // The connection's error factory is passed to getLong, so any failure to convert the
        // parameter to a long is raised through it.
        protocol.writeLong(info.dbInfo.getLong(connection.errorFactory));
    }

    // --------------------------------------------------------------------------------------------
    @Override
    public void readResponse(DrdaInputReader protocol, DrdaReadContext drdaRC) throws DRDAProtocolException, SQLException
    {
        // Byte order follows the connection flag, as in the INTEGER handler.
        if ( !connection.ebcdicFlag )
            value = protocol.inputStream.readLittleEndianLong();
        else
            value = protocol.inputStream.readBigEndianLong();
    }

    // --------------------------------------------------------------------------------------------
    @Override
    public void setLengths(int length, int len, int precision, long dataID)
    {
        // The length argument is stored as given, and len, precision and dataID are ignored.
        // Nineteen digits cover 9223372036854775807, and the display size of 20 adds one place for
        // the minus sign of -9223372036854775808.
        info.precision = 19;
        info.displaySize = 20;
        info.length = length;
        info.flags = 0;
        info.scale = 0;
    }

    // --------------------------------------------------------------------------------------------
    @Override
    public void readHeader(DrdaInputReader protocol, DrdaReadContext drdaRC) throws DRDAProtocolException, SQLException
    {
        // Only the two-byte length comes from the stream; the rest matches setLengths, so both
        // paths leave the same metadata.
        info.length = protocol.inputStream.readShort();
        info.precision = 19;
        info.flags = 0;
        info.scale = 0;
        info.displaySize = 20;
    }

    // --------------------------------------------------------------------------------------------
    @Override
    public DataValue fetchRow(int row, DrdaColumn result) throws DRDAProtocolException, SQLException
    {
        // A new value object is made on each call and filled with the last value read.
        DataValue v = connection.valueFactory.newLongValue();
        v.setValue( value );
        return v;
    }

    // --------------------------------------------------------------------------------------------
    @Override
    public void finish() throws DRDAProtocolException, SQLException
    {
        // The parameter always receives a number here, because this class has no null indicator to
        // report.
        info.dbInfo.setValue( value );
    }
}
