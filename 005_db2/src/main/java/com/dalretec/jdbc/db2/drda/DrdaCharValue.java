/*
 * Moves a fixed-width single-byte character column between the driver and the server. writeRequest
 * turns bit or boolean parameters into "1" or "0" and other types into their string form, then
 * writes the result padded to info.length with the SBCS converter. readResponse reads a null
 * indicator and then exactly info.length bytes into a buffer from the connection's byte-array
 * cache. fetchRow and finish return those bytes raw for output-only columns and as a string
 * decoded by info.requestBuffer otherwise. Unlike the mixed-encoding fixed-width class, it uses a
 * different converter and pad byte for writing.
 */
package com.dalretec.jdbc.db2.drda;

import com.dalretec.db2util.IUtilCacheableArgs;
import com.dalretec.db2util.UtilByteArrayCache;
import com.dalretec.jdbc.db2base.DataValue;
import com.dalretec.jdbc.db2base.DrdaReadContext;
import com.dalretec.jdbc.db2base.DrdaWriteContext;

import java.sql.SQLException;

public class DrdaCharValue extends ColumnValue
{
    private   static    String  footprint = "$Revision: #2 $";

    byte[]                  buffer;
    int                     length;

    public DrdaCharValue( DrdaContext ac )
    {
        super( ac );

        rowCount = 49;
        columnCount = 453;
        hasData = true;
        isInitialized = true;
        isSuspended = false;  // Defines whether the value is NULL
        isTerminal = true;
        isEnabled = false;
    }

    @Override
    public void writeRequest( DrdaOutputStream out, DrdaWriteContext sqlo )
        throws com.dalretec.db2util.DRDAProtocolException, SQLException
    {
        String  bv;

        // For example, a BOOLEAN false parameter becomes "0" and is then padded to info.length
        // like any other string.
        if ( info.dbInfo.sqlType != java.sql.Types.BIT &&
             info.dbInfo.sqlType != java.sql.Types.BOOLEAN )
             bv = info.dbInfo.getString( -1, connection.errorFactory );
        else
            bv = info.dbInfo.getBoolean( connection.errorFactory ) ? "1" : "0";

        // Pads to info.length bytes with the SBCS space so the field keeps its fixed width.
        out.writeFixedString( bv, connection.serverSbcsConverter, info.length, connection.sbcsSpaceByte );
    } // writeRequest

    @Override
    public void readResponse( DrdaInputReader inr, DrdaReadContext readContext )
        throws com.dalretec.db2util.DRDAProtocolException, SQLException
    {
        isSuspended = inr.inputStream.readByte() != 0;
        if ( ! isSuspended )
        {
            // info.length, not a field from the stream, sets both the buffer size and the number
            // of bytes read, so it must be set before rows arrive.
            buffer = connection.byteArrayCache.ensureCapacity( buffer, info.length );
            // length keeps the count that readBytes returns, and the decode and raw-bytes steps
            // below use it.
            length = inr.inputStream.readBytes( buffer, 0, info.length );
        }
    }

    @Override
    public DataValue fetchRow( int i, DrdaColumn c )
        throws com.dalretec.db2util.DRDAProtocolException, SQLException
    {
        DataValue    av;

        // Output-only columns skip decoding and return the raw bytes.
        if ( info.outputOnly )
        {
            av = connection.valueFactory.newBytesValue();
            if ( isSuspended ) av.setNull();
            else av.setValue( copyRange( buffer, 0, length ) );
        }
        else
        {
            av = connection.valueFactory.newStringValue();
            if ( isSuspended ) av.setNull();
            else  av.setValue( info.requestBuffer.decode( buffer, 0, length ) );
        }
        return av;
    }

    @Override
    public void finish()
        throws com.dalretec.db2util.DRDAProtocolException, SQLException
    {
        if ( info.outputOnly )
        {
            if ( isSuspended ) info.dbInfo.setNull( 2 );
            else     info.dbInfo.setValue( copyRange( buffer, 0, length ) );
        }
        else
        {
            // Decodes bytes 0 to length into a string before storing it.
            if ( isSuspended ) info.dbInfo.setNull( 10 );
            else
            {
                String  s = info.requestBuffer.decode( buffer, 0, length );
                info.dbInfo.setValue( s );
            }
        }
    } //send

    @Override
    public void initCache( IUtilCacheableArgs args )
    {
        super.initCache( args );

        // Resets to the shared empty array so the next ensureCapacity() starts from a clean buffer.
        buffer = UtilByteArrayCache.EMPTY;
    }

    @Override
    public void releaseCache( IUtilCacheableArgs args )
    {
        // Returns buffer to the connection's cache.
        connection.byteArrayCache.release( buffer );
    }
} // DrdaCharValue
