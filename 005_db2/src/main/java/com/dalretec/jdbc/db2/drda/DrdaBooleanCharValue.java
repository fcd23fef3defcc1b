/*
 * Moves a fixed-width character column, encoded with the server's mixed converter, between the
 * driver and the server. writeRequest turns a bit or boolean parameter into "1" or "0" and any
 * other type into its string, then writes the result padded to info.length. readResponse reads a
 * null indicator and, when the value is not NULL, info.length bytes into a cached buffer. fetchRow
 * and finish hand those bytes out raw for output-only columns and as a decoded string otherwise.
 * initCache and releaseCache mark the start and end of the buffer's life in the connection's
 * byte-array cache.
 */
package com.dalretec.jdbc.db2.drda;

import com.dalretec.db2util.IUtilCacheableArgs;
import com.dalretec.db2util.UtilByteArrayCache;
import com.dalretec.jdbc.db2base.DataValue;
import com.dalretec.jdbc.db2base.DrdaReadContext;
import com.dalretec.jdbc.db2base.DrdaWriteContext;

import java.sql.SQLException;

public class DrdaBooleanCharValue extends ColumnValue
{
    private   static    String  footprint = "$Revision: #2 $";

    byte[]                  buffer;
    int                     length;

    public DrdaBooleanCharValue( DrdaContext ac )
    {
        super( ac );

        rowCount = 61;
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

        // Only java.sql.Types.BIT and BOOLEAN take the boolean path; for example, a true BOOLEAN
        // parameter is sent as "1", padded out to info.length.
        if ( info.dbInfo.sqlType != java.sql.Types.BIT &&
             info.dbInfo.sqlType != java.sql.Types.BOOLEAN )
             bv = info.dbInfo.getString( -1, connection.errorFactory);
        else
            bv = info.dbInfo.getBoolean( connection.errorFactory) ? "1" : "0";

        // Writes exactly info.length bytes, padding with connection.mixedSpaceByte, so the field stays
        // fixed-width on the wire.
        out.writeFixedString( bv, connection.serverMixedConverter, info.length, connection.mixedSpaceByte );
    } // writeRequest

    @Override
    public void readResponse( DrdaInputReader inr, DrdaReadContext readContext )
        throws com.dalretec.db2util.DRDAProtocolException, SQLException
    {
        // The byte count comes from info.length rather than from a length field in the stream, so
        // info.length must be set before the first row is read.
        isSuspended = inr.inputStream.readByte() != 0;
        if ( ! isSuspended )
        {
            buffer = connection.byteArrayCache.ensureCapacity( buffer, info.length );
            // length holds the count that readBytes returns, and the later steps use it instead of
            // info.length.
            length = inr.inputStream.readBytes( buffer, 0, info.length );
        }
    }

    @Override
    public DataValue fetchRow( int i, DrdaColumn c )
        throws com.dalretec.db2util.DRDAProtocolException, SQLException
    {
        DataValue    av;

        // Output-only columns get the raw bytes from 0 to length; all other columns get those
        // bytes decoded by info.requestBuffer.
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
        // Follows the same output-only split as fetchRow and passes a different setNull code on
        // each branch.
        if ( info.outputOnly )
        {
            if ( isSuspended ) info.dbInfo.setNull( 2 );
            else     info.dbInfo.setValue( copyRange( buffer, 0, length ) );
        }
        else
        {
            if ( isSuspended ) info.dbInfo.setNull( 10 );
            else
            {
                String  s = info.requestBuffer.decode( buffer, 0, length );
                info.dbInfo.setValue( s );
            }
        }
    } // finish

    @Override
    public void initCache( IUtilCacheableArgs args )
    {
        super.initCache( args );

        // Starts each reuse with the shared empty array so ensureCapacity allocates or reuses fresh
        // space.
        buffer = UtilByteArrayCache.EMPTY;
    }

    @Override
    public void releaseCache( IUtilCacheableArgs args )
    {
        // Gives the buffer back to the connection cache; the buffer must not be used after this call.
        connection.byteArrayCache.release( buffer );
    }
} // DrdaBooleanCharValue
