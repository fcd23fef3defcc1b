/*
 * Transfers variable-length binary data framed by a one-byte null indicator and a two-byte length.
 * writeRequest sends the parameter's bytes after their length. readResponse reads the indicator
 * and, when it is zero, the length and that many bytes into a buffer from the connection's cache.
 * setLengths and readHeader set precision to the byte length and display size to twice that.
 * fetchRow and finish copy out the first length bytes or report NULL, and initCache and
 * releaseCache manage the buffer.
 */
package com.dalretec.jdbc.db2.drda;

import com.dalretec.db2util.IUtilCacheableArgs;
import com.dalretec.db2util.UtilByteArrayCache;
import com.dalretec.db2util.DRDAProtocolException;
import com.dalretec.jdbc.db2base.DataValue;
import com.dalretec.jdbc.db2base.DrdaReadContext;
import com.dalretec.jdbc.db2base.DrdaWriteContext;

import java.sql.SQLException;

public class DrdaVarbinary extends ColumnValue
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
	 * Holds the length of the current row's data as read by readResponse; fetchRow and finish copy
	 * exactly this many bytes.
	 */
	private int length;

    // --------------------------------------------------------------------------------------------
    // Constructor.
    // --------------------------------------------------------------------------------------------
	public DrdaVarbinary(DrdaContext context)
    {
		super(context);
        rowCount = 41;
        columnCount = 449;
        hasData = true;
        isInitialized = true;
        isSuspended = false;
        isEnabled = false;
	}

    // --------------------------------------------------------------------------------------------
    @Override
    public void writeRequest(DrdaOutputStream out, DrdaWriteContext types) throws DRDAProtocolException, SQLException
    {
        // getBytes with -1 converts the parameter. The length goes out as a short before the
        // bytes, so a 10-byte array is sent as a two-byte 10 followed by the ten bytes.
        byte[] bytes = info.dbInfo.getBytes(-1, connection.errorFactory);
        out.writeShort(bytes.length);
        out.writeBytes(bytes);
    }


    // --------------------------------------------------------------------------------------------
    @Override
    public void readResponse(DrdaInputReader protocol, DrdaReadContext drdaRC) throws DRDAProtocolException, SQLException
    {
        // A nonzero indicator means NULL, and then no length or data is read. length and buffer
        // keep the previous row's values, which fetchRow and finish skip by testing isSuspended.
        isSuspended = (protocol.inputStream.readByte() != 0);
        if (!isSuspended) {
            length = protocol.inputStream.readShort();

            // ensureCapacity may return a different array, so the field is reassigned before the
            // bytes are read into it.
            this.buffer = connection.byteArrayCache.ensureCapacity(buffer, length);
            protocol.inputStream.readBytes(buffer, 0, length);            
        }
    }

    // --------------------------------------------------------------------------------------------
    @Override
    public void setLengths(int scale, int len, int precision, long dataID)
    {
        // For example, a 16-byte column gets precision 16 and display size 32; len, precision and
        // dataID are ignored.
        info.length = scale;
        info.precision = scale;
        info.flags = 0;
        info.scale = 0;
        info.displaySize = scale << 1; // two display characters per byte
    }
    
    // --------------------------------------------------------------------------------------------
    @Override
    public void readHeader(DrdaInputReader protocol, DrdaReadContext drdaRC) throws DRDAProtocolException, SQLException
    {
        // Matches setLengths, except that the length comes from the stream.
        info.length = protocol.inputStream.readShort();
        info.precision = info.length;
        info.flags = 0;
        info.scale = 0;
        info.displaySize = info.length << 1; // two display characters per byte
    }

    // --------------------------------------------------------------------------------------------
    @Override
    public DataValue fetchRow(int row, DrdaColumn result) throws DRDAProtocolException, SQLException
    {
        // NULL is returned as a bytes value set to null, and not as a Java null.
        DataValue v = connection.valueFactory.newBytesValue();
        if ( isSuspended )
            v.setNull();
        else
        {
            v.setValue( copyRange(buffer, 0, length) );
        }
        return v;
    }

    // --------------------------------------------------------------------------------------------
    @Override
    public void finish() throws DRDAProtocolException, SQLException
    {
        // NULL is stored with 2, the same value the LOB handler uses for output-only NULLs.
        if ( isSuspended )
            info.dbInfo.setNull(2);
        else
        {
            info.dbInfo.setValue( copyRange(buffer, 0, length) );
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
        // initCache runs again, so it must not be used in between.
        connection.byteArrayCache.release(buffer);
    }
}
