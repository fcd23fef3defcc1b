/*
 * Moves a variable-length binary column between the driver and the server as a plain byte array.
 * writeRequest sends the parameter bytes after a two-byte count. readResponse reads a null
 * indicator, a two-byte length and that many bytes into a buffer from the connection's byte-array
 * cache. fetchRow returns bytes 0 to length in a new bytes DataValue and finish stores the same
 * range into info.dbInfo, so both rely on readResponse having run for the current row. initCache
 * sets the buffer to the shared empty array and releaseCache returns it to the cache.
 */
package com.dalretec.jdbc.db2.drda;

import com.dalretec.db2util.IUtilCacheableArgs;
import com.dalretec.db2util.UtilByteArrayCache;
import com.dalretec.jdbc.db2base.DataValue;
import com.dalretec.jdbc.db2base.DrdaReadContext;
import com.dalretec.jdbc.db2base.DrdaWriteContext;

import java.sql.SQLException;

public class DrdaBytesValue extends ColumnValue
{
    private   static    String  footprint = "$Revision: #1 $";

    byte[]                  buffer;
    /**
     * Number of bytes at the front of buffer that belong to the current value.
     */
    private   int                     length;

    public DrdaBytesValue( DrdaContext ac )
    {
        super( ac );

        rowCount = 195;
        columnCount = 909;
        hasData = true;
        isInitialized = true;
        isSuspended = false;  // Defines whether the value is NULL
        isEnabled = false;
    }

    @Override
    public void writeRequest( DrdaOutputStream out, DrdaWriteContext sqlo )
        throws com.dalretec.db2util.DRDAProtocolException, SQLException
    {
        byte[]  bv = info.dbInfo.getBytes( -1, connection.errorFactory);
            out.writeShort( bv.length );
            out.writeBytes( bv );
    } // writeRequest

    @Override
    public void readResponse( DrdaInputReader inr, DrdaReadContext readContext )
        throws com.dalretec.db2util.DRDAProtocolException, SQLException
    {
        isSuspended = inr.inputStream.readByte() != 0;
        if ( ! isSuspended )
        {
            // One two-byte count both sizes the buffer and bounds the read that follows.
            length = inr.inputStream.readShort();
            buffer = connection.byteArrayCache.ensureCapacity( buffer, length );
            inr.inputStream.readBytes( buffer, 0, length );
        }
    }

    @Override
    public void  setLengths( int len, int ty, int skip, long vary )
    {
        // Precision equals len and displaySize is twice it; for example, len 8 gives displaySize
        // 16.
        info.length = len;
        info.precision  = len;
        info.scale  = 0;
        info.ccsid = 0;
        info.displaySize = len << 1;
    }

    @Override
    public void readHeader( DrdaInputReader inr, DrdaReadContext readContext )
        throws com.dalretec.db2util.DRDAProtocolException, SQLException
    {
        // Reads from the stream the same length that setLengths receives as an argument, so either
        // route leaves info in the same shape.
        info.length    = inr.inputStream.readShort();
        info.precision = info.length;
        info.scale  = 0;
        info.ccsid = 0;
        info.displaySize = info.length << 1;
    }  //  readHeader

    @Override
    public DataValue fetchRow( int i, DrdaColumn c )
        throws com.dalretec.db2util.DRDAProtocolException, SQLException
    {
        DataValue av = connection.valueFactory.newBytesValue();
        if ( isSuspended ) av.setNull();
        else     av.setValue( copyRange( buffer, 0, length ) );
        return av;
    }

    @Override
    public void finish()
        throws com.dalretec.db2util.DRDAProtocolException, SQLException
    {
        // The null path passes this class's code to setNull; the non-null path stores the same
        // byte range that fetchRow uses.
        if ( isSuspended ) info.dbInfo.setNull( 2 );
        else     info.dbInfo.setValue( copyRange( buffer, 0, length ) );
    } // finish

    @Override
    public void initCache( IUtilCacheableArgs args )
    {
        super.initCache( args );

        // The next ensureCapacity starts from the shared empty array.
        buffer = UtilByteArrayCache.EMPTY;
    }

    @Override
    public void releaseCache( IUtilCacheableArgs args )
    {
        // Returns the buffer to the connection cache; no earlier result refers to it, because
        // fetchRow and finish copy the bytes.
        connection.byteArrayCache.release( buffer );
    }
} // DrdaBytesValue
