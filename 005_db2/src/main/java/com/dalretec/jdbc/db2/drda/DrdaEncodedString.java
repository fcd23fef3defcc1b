/*
 * Transfers fixed-length strings whose width comes from the descriptor length. writeRequest turns
 * the parameter into text, sending "1" or "0" for BIT and BOOLEAN, and writes it through the
 * server's single-byte converter padded or cut to info.length. readResponse reads info.length
 * bytes into a cached buffer with no null indicator or length prefix, and it records how many
 * bytes were read. fetchRow and finish return those bytes as a byte array when the descriptor is
 * output-only, and otherwise decode them as a string.
 */
package com.dalretec.jdbc.db2.drda;

import com.dalretec.db2util.IUtilCacheableArgs;
import com.dalretec.db2util.UtilByteArrayCache;
import com.dalretec.db2util.DRDAProtocolException;
import com.dalretec.jdbc.db2base.DataValue;
import com.dalretec.jdbc.db2base.DrdaReadContext;
import com.dalretec.jdbc.db2base.DrdaWriteContext;

import java.sql.SQLException;

/**
 * Handles string data that is written through the context's string encoder.
 */
public class DrdaEncodedString extends ColumnValue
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
	 * This is the count returned by readBytes, and it bounds the copied or decoded range in place
	 * of info.length.
	 */
	int length;

    // --------------------------------------------------------------------------------------------
    // Constructor.
    // --------------------------------------------------------------------------------------------
	public DrdaEncodedString(DrdaContext context)
    {
		super(context);
        rowCount = 48;
        columnCount = 452;
        hasData = false;
        isInitialized = false;
        isSuspended = false;
        // No method of this class reads the isTerminal, isEnabled or other flags set here.
        isTerminal = true;
        isEnabled = false;
	}

    // --------------------------------------------------------------------------------------------
    @Override
    public void writeRequest(DrdaOutputStream protocol, DrdaWriteContext decoder) throws DRDAProtocolException, SQLException
    {
        String str;
        // BIT and BOOLEAN are sent as the characters 1 and 0; every other type goes through
        // getString with -1 as its first argument.
        if ( info.dbInfo.sqlType == java.sql.Types.BIT || info.dbInfo.sqlType == java.sql.Types.BOOLEAN)
            str = info.dbInfo.getBoolean(connection.errorFactory) ? "1" : "0";
        else
            str = info.dbInfo.getString(-1, connection.errorFactory);
        // Padded with the SBCS space, or cut, to the descriptor length.
        protocol.writeFixedString(str, connection.serverSbcsConverter, info.length, connection.sbcsSpaceByte);
    }

    // --------------------------------------------------------------------------------------------
    @Override
    public void readResponse(DrdaInputReader protocol, DrdaReadContext drdaRC) throws DRDAProtocolException, SQLException
    {
        // info.length must already be set through the descriptor path. ensureCapacity may return a
        // new array, so the field is reassigned.
        buffer = connection.byteArrayCache.ensureCapacity(buffer, info.length);
        length = protocol.inputStream.readBytes(buffer, 0, info.length);
    }

    // --------------------------------------------------------------------------------------------
    @Override
    public DataValue fetchRow(int row, DrdaColumn result) throws DRDAProtocolException, SQLException
    {
        DataValue v;
        // outputOnly selects a bytes value; otherwise a string value is built. Both use only the
        // first length bytes of the buffer.
        if ( info.outputOnly )
        {
            v = connection.valueFactory.newBytesValue();
            v.setValue( copyRange(buffer, 0, length) );
        }
        else
        {
            v = connection.valueFactory.newStringValue();
            // Decoding uses the descriptor converter with no fallback to the context default, so
            // it must be set for non-binary columns.
            v.setValue( info.requestBuffer.decode(buffer, 0, length) );
        }
        return v;
    }

    // --------------------------------------------------------------------------------------------
    @Override
    public void finish() throws DRDAProtocolException, SQLException
    {
        // Follows the same split as fetchRow, but it writes into the parameter instead of
        // returning a new value.
        if ( info.outputOnly )
            info.dbInfo.setValue( copyRange(buffer, 0, length ) );
        else
        {
            String str = info.requestBuffer.decode(buffer, 0, length);
            info.dbInfo.setValue(str);
        }
    }

    // --------------------------------------------------------------------------------------------
    // Overrides
    // --------------------------------------------------------------------------------------------
    @Override
    public void initCache(IUtilCacheableArgs args)
    {
        super.initCache(args);
        // The buffer is reset to the shared empty array, so the first ensureCapacity after this
        // call starts from nothing.
        buffer = UtilByteArrayCache.EMPTY;
    }

    // --------------------------------------------------------------------------------------------
    @Override
    public void releaseCache(IUtilCacheableArgs args)
    {
        // The buffer returns to the connection's cache; the field still refers to it until
        // initCache runs again.
        connection.byteArrayCache.release(buffer);
    }
}
