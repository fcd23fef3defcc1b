/*
 * Moves a character column that the application reads as a character stream. writeRequest passes
 * most parameters to the inherited writeColumn and writes only bit or boolean values itself,
 * through writeVarchar2WithConverter with the mixed converter. readResponse reads a null
 * indicator, a two-byte length and that many bytes into a cached buffer. fetchRow and finish then
 * give output-only columns the raw bytes and every other column a Reader that decodes those bytes
 * through info.requestBuffer. The buffer is taken from the connection's byte-array cache and
 * returned to it by initCache and releaseCache.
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

public class DrdaCharReaderValue extends ColumnValue
{
    private   static    String  footprint = "$Revision: #2 $";

    byte[]                  buffer;
    int                     length;

    public DrdaCharReaderValue( DrdaContext ac )
    {
        super( ac );

        rowCount = 65;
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
        // Boolean and bit sources (-7, 16) are written as "1" or "0" in the mixed encoding; all
        // other types go through writeColumn.
        if ( info.dbInfo.sqlType != java.sql.Types.BIT &&
             info.dbInfo.sqlType != java.sql.Types.BOOLEAN )
             writeColumn( info.dbInfo, out, sqlo );
        else
            out.writeVarchar2WithConverter( info.dbInfo.getBoolean( connection.errorFactory ) ? "1" : "0", connection.serverMixedConverter );
    } // writeRequest

    @Override
    public void readResponse( DrdaInputReader inr, DrdaReadContext readContext )
        throws com.dalretec.db2util.DRDAProtocolException, SQLException
    {
        isSuspended = inr.inputStream.readByte() != 0;
        if ( ! isSuspended )
        {
            // The two-byte length is used as read, both to size the buffer and to bound the read.
            length = inr.inputStream.readShort();
            buffer = connection.byteArrayCache.ensureCapacity( buffer, length );
            inr.inputStream.readBytes( buffer, 0, length );
        }
    }

    private final Reader getReader() throws com.dalretec.db2util.DRDAProtocolException
    {
        // The ByteArrayInputStream wraps bytes 0 to length of buffer itself, and
        // info.requestBuffer builds the Reader on top of it.
        return info.requestBuffer.decodeStream( new ByteArrayInputStream( buffer, 0, length ) );
    }

    @Override
    public DataValue fetchRow( int i, DrdaColumn c )
        throws com.dalretec.db2util.DRDAProtocolException, SQLException
    {
        DataValue av;

        // info.outputOnly selects the raw-bytes result instead of the decoded Reader.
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
            // kind of value each branch stores.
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
        // Gives buffer back to the connection's cache once the value is done with it.
        connection.byteArrayCache.release( buffer );
    }
} // DrdaCharReaderValue
