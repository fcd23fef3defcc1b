/*
 * Moves a character large-object column whose data arrives as two-byte units. writeRequest turns
 * bit or boolean parameters into "1" or "0" and other types into strings, then writes them with
 * writeVarchar4WithConverter through the DBCS converter. readResponse reads a null indicator and a
 * unit count, doubles the count into a byte count and reads that many bytes into a cached buffer.
 * fetchRow and finish both return a Reader that info.requestBuffer builds over those bytes.
 * initCache and releaseCache manage the buffer's place in the connection's byte-array cache.
 */
package com.dalretec.jdbc.db2.drda;

import com.dalretec.db2util.IUtilCacheableArgs;
import com.dalretec.db2util.UtilByteArrayCache;
import com.dalretec.jdbc.db2base.DataValue;
import com.dalretec.jdbc.db2base.DrdaReadContext;
import com.dalretec.jdbc.db2base.DrdaWriteContext;

import java.io.ByteArrayInputStream;
import java.sql.SQLException;

public class DrdaClobValue extends ColumnValue
{
    private   static    String  footprint = "$Revision: #2 $";

    byte[]                  buffer;
    int                     length;

    public DrdaClobValue( DrdaContext ac )
    {
        super( ac );

        rowCount = 59;
        columnCount = 473;
        hasData = true;
        isInitialized = true;
        isSuspended = false;  // Defines whether the value is NULL
        isClosed = true;
        isTerminal = true;
        isEnabled = false;
    }

    @Override
    public void writeRequest( DrdaOutputStream out, DrdaWriteContext sqlo )
        throws com.dalretec.db2util.DRDAProtocolException, SQLException
    {
        String  bv;

        if ( info.dbInfo.sqlType != java.sql.Types.BIT &&
             info.dbInfo.sqlType != java.sql.Types.BOOLEAN )
             bv = info.dbInfo.getString( -1, connection.errorFactory );
        else
            bv = info.dbInfo.getBoolean( connection.errorFactory ) ? "1" : "0";

            // Written with a length prefix in the graphic encoding instead of as a padded fixed
            // field.
            out.writeVarchar4WithConverter( bv, connection.serverDbcsConverter );
    } // writeRequest

    @Override
    public void readResponse( DrdaInputReader inr, DrdaReadContext readContext )
        throws com.dalretec.db2util.DRDAProtocolException, SQLException
    {
        isSuspended = inr.inputStream.readByte() != 0;
        if ( ! isSuspended )
        {
            // The unsigned count is doubled into bytes; for example, a field of 5 gives length 10,
            // and 10 bytes are read.
            length = ( inr.inputStream.readShort() & 0xFFFF ) << 1;
            buffer = connection.byteArrayCache.ensureCapacity( buffer, length );
            inr.inputStream.readBytes( buffer, 0, length );
        }
    }

    @Override
    public DataValue fetchRow( int i, DrdaColumn c )
        throws com.dalretec.db2util.DRDAProtocolException, SQLException
    {
        // Every column gets a Reader here; unlike the other character classes, there is no
        // output-only branch.
        DataValue av = connection.valueFactory.newCharacterStreamValue();
        if (isSuspended ) av.setNull();
        else     av.setValue( info.requestBuffer.decodeStream( new ByteArrayInputStream( buffer, 0, length ) ));
        return av;
    }


    @Override
    public void finish()
        throws com.dalretec.db2util.DRDAProtocolException, SQLException
    {
        // A new stream is built over bytes 0 to length each time, the same way fetchRow builds
        // one.
        if ( isSuspended ) info.dbInfo.setNull( 18 );
        else     info.dbInfo.setValue( info.requestBuffer.decodeStream( new ByteArrayInputStream( buffer, 0, length ) ));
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
} // DrdaClobValue
