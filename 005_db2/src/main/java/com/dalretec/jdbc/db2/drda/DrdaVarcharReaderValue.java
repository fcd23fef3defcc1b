/*
 * Moves a variable-length single-byte character column that the application reads as a character
 * stream. writeRequest turns bit or boolean parameters into "1" or "0" and other types into
 * strings, and writes them with the SBCS converter. readResponse reads a null indicator, a
 * two-byte length and that many bytes into a buffer from the connection's byte-array cache.
 * fetchRow and finish give output-only columns the raw bytes and all other columns a Reader
 * decoded through info.requestBuffer. initCache and releaseCache mark the start and end of the
 * buffer's life.
 */
package com.dalretec.jdbc.db2.drda;

import com.dalretec.db2util.IUtilCacheableArgs;
import com.dalretec.db2util.UtilByteArrayCache;
import com.dalretec.jdbc.db2base.DataValue;
import com.dalretec.jdbc.db2base.DrdaReadContext;
import com.dalretec.jdbc.db2base.DrdaWriteContext;

import java.io.ByteArrayInputStream;
import java.io.Reader;
import java.sql.SQLException;

public class DrdaVarcharReaderValue extends ColumnValue
{
    private   static    String  footprint = "$Revision: #2 $";

    byte[]                  buffer;
    int                     length;

    public DrdaVarcharReaderValue( DrdaContext ac )
    {
        super( ac );

        rowCount = 53;
        columnCount = 457;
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

        // Only java.sql.Types.BIT and BOOLEAN become "1" or "0"; every other type is sent as its
        // string.
        if ( info.dbInfo.sqlType != java.sql.Types.BIT &&
             info.dbInfo.sqlType != java.sql.Types.BOOLEAN )
             bv = info.dbInfo.getString( -1, connection.errorFactory );
        else
            bv = info.dbInfo.getBoolean( connection.errorFactory ) ? "1" : "0";

        // No width or pad byte is passed here, unlike the writeFixedString calls in the
        // fixed-width classes.
        out.writeVarchar2WithConverter( bv, connection.serverSbcsConverter );
    } // writeRequest

    @Override
    public void readResponse( DrdaInputReader inr, DrdaReadContext readContext )
        throws com.dalretec.db2util.DRDAProtocolException, SQLException
    {
        isSuspended = inr.inputStream.readByte() != 0;
        if ( ! isSuspended )
        {
            // One two-byte count both sizes the buffer and bounds the read.
            length = inr.inputStream.readShort();
            buffer = connection.byteArrayCache.ensureCapacity( buffer, length );
            inr.inputStream.readBytes( buffer, 0, length );
        }
    }

    private final Reader getReader() throws com.dalretec.db2util.DRDAProtocolException
    {
        // The stream wraps bytes 0 to length of buffer itself, and info.requestBuffer builds the
        // Reader on top of it.
        return info.requestBuffer.decodeStream( new ByteArrayInputStream( buffer, 0, length ) );
    }

    @Override
    public DataValue fetchRow( int i, DrdaColumn c )
        throws com.dalretec.db2util.DRDAProtocolException, SQLException
    {
        DataValue av;

        // info.outputOnly selects raw bytes instead of a decoded Reader.
        if ( info.outputOnly )
        {
            av = connection.valueFactory.newBytesValue();
            if ( isSuspended ) av.setNull();
            else     av.setValue(copyRange( buffer, 0, length ) );
        }
        else
        {
            av = connection.valueFactory.newCharacterStreamValue();
            if ( isSuspended ) av.setNull();
            else     av.setValue( getReader() );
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
            else     info.dbInfo.setValue(copyRange( buffer, 0, length ) );
        }
        else
        {
            // This branch passes a different setNull code than the raw-bytes branch, matching the
            // kind of value it stores.
            if ( isSuspended ) info.dbInfo.setNull( 18 );
            else     info.dbInfo.setValue( getReader() );
        }
    } //send

    @Override
    public void initCache( IUtilCacheableArgs args )
    {
        super.initCache( args );

        // The next ensureCapacity() starts from the shared empty array.
        buffer = UtilByteArrayCache.EMPTY;
    }

    @Override
    public void releaseCache( IUtilCacheableArgs args )
    {
        // Returns buffer to the connection's cache.
        connection.byteArrayCache.release( buffer );
    }
} // DrdaVarcharReaderValue
