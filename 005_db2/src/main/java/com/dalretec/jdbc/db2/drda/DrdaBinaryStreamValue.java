/*
 * Moves a variable-length binary column between the driver and the server and holds the bytes in a
 * buffer from the connection's byte-array cache. writeRequest sends the parameter bytes after a
 * two-byte count. readResponse reads a null indicator, an unsigned two-byte length and that many
 * bytes. fetchRow and finish then expose the same bytes either as text decoded by
 * info.requestBuffer or as an input stream, depending on whether
 * connection.connection.binaryCharset is non-empty. initCache resets the buffer to the shared
 * empty array and releaseCache gives it back to the cache, so the buffer is used only between
 * those two calls.
 */
package com.dalretec.jdbc.db2.drda;

import com.dalretec.db2util.IUtilCacheableArgs;
import com.dalretec.db2util.UtilByteArrayCache;
import com.dalretec.jdbc.db2base.DataValue;
import com.dalretec.jdbc.db2base.DrdaReadContext;
import com.dalretec.jdbc.db2base.DrdaWriteContext;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.sql.SQLException;

public class DrdaBinaryStreamValue extends ColumnValue
{
    private   static    String  footprint = "$Revision: #1 $";

    byte[]                  buffer;
    int                     length;

    public DrdaBinaryStreamValue( DrdaContext ac )
    {
        super( ac );

        rowCount = 43;
        columnCount = 457;

        hasData = true;
        isInitialized = true;
        isSuspended = false;  // Defines whether the value is NULL

        isEnabled = false;

    }

    @Override
    public void writeRequest( DrdaOutputStream out, DrdaWriteContext sqlo )
        throws com.dalretec.db2util.DRDAProtocolException, SQLException
    {
        // The array's length goes out first as a two-byte count, then the bytes themselves.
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
            // The mask reads the length as unsigned, so a field of 0xFFFF gives 65535 instead of
            // -1.
            length = inr.inputStream.readShort() & 0xFFFF;
            // The result is stored back into buffer because ensureCapacity can hand back an array
            // other than the one passed in.
            buffer = connection.byteArrayCache.ensureCapacity( buffer, length );
            inr.inputStream.readBytes( buffer, 0, length );
        }
    }

    private final String getString() throws com.dalretec.db2util.DRDAProtocolException
    {
        // Only bytes 0 to length are decoded, since the rest of the buffer is not part of this
        // value.
        return info.requestBuffer.decode( buffer, 0, length );
    }

    private final InputStream getStream() {
        // ByteArrayInputStream keeps a reference to buffer instead of copying it, so the stream
        // shares the bytes of this value's buffer.
        return new ByteArrayInputStream( buffer, 0, length );
    }

    @Override
    public void setLengths( int ilength, int itype, int iscale, long ochars )
    {
        info.length = ilength;
        // Precision equals the byte length and displaySize is twice it; for example, 16 bytes give
        // displaySize 32.
        info.precision  = ilength;
        info.scale  = 0;
        info.ccsid = 0;
        info.displaySize = ilength << 1;
    }

    @Override
    public void readHeader( DrdaInputReader inr, DrdaReadContext readContext )
        throws com.dalretec.db2util.DRDAProtocolException, SQLException
    {
        // The header's two-byte length sets both length and precision; for example, 100 gives
        // displaySize 200.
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
        DataValue av;
        // A non-null, non-empty binaryCharset makes the column come back as a decoded string;
        // otherwise the raw bytes come back as a stream.
        if ( connection.connection.binaryCharset != null && connection.connection.binaryCharset.length() != 0 ) {
            av = connection.valueFactory.newStringValue();
            if ( isSuspended ) av.setNull();
            else     av.setValue( getString() );
        }
        else
        {
            av = connection.valueFactory.newBinaryStreamValue();
            if ( isSuspended )  av.setNull();
            else      av.setValue( getStream() );
        }
        return av;
    }

    @Override
    public void finish()
        throws com.dalretec.db2util.DRDAProtocolException, SQLException
    {
        // Applies the same binaryCharset test as fetchRow, so both paths deliver the same kind of
        // value, each with its own setNull code.
        if ( connection.connection.binaryCharset != null && connection.connection.binaryCharset.length() != 0 )
        {
            if ( isSuspended ) info.dbInfo.setNull( 10 );
            else     info.dbInfo.setValue( getString() );
        }
        else
        {
            if ( isSuspended ) info.dbInfo.setNull( 14 );
            else     info.dbInfo.setValue( getStream() );
        }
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
        // Returns the buffer to the connection's cache so other values can reuse it.
        connection.byteArrayCache.release( buffer );
    }

} // DrdaBinaryStreamValue
