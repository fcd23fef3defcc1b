package com.dalretec.jdbc.db2.drda;

import com.dalretec.db2util.IUtilCacheableArgs;
import com.dalretec.db2util.UtilByteArrayCache;
import com.dalretec.jdbc.db2base.DataValue;
import com.dalretec.jdbc.db2base.DrdaReadContext;
import com.dalretec.jdbc.db2base.StatementContext;

import java.io.ByteArrayInputStream;
import java.io.Reader;
import java.sql.SQLException;

/**
 * Column value for a varying character column written in the char encoding and read back with a
 * length prefix.
 */
public class DrdaVarcharReaderValue extends ColumnValue
{
    private   static    String  footprint = "$Revision: #2 $";

    byte[]                  buffer;
    int                     length;

    public DrdaVarcharReaderValue( DrdaContext ac )
    {
        super( ac );

        sqlType = 53;
        drdaType = 457;
        fixedLength = true;
        isParameter = true;
        isNull = false;  // Defines whether the value is NULL
        lengthSet = true;
        charType = false;
    }

    @Override
    public void writeValue( DrdaOutputStream out, StatementContext sqlo )
        throws com.dalretec.db2util.UtilException, SQLException
    {
        String  bv;

        // Bit and boolean sources (-7, 16) are written as "1" or "0"; other types use their string
        // conversion.
        if ( info.data.sqlType != -7 &&
             info.data.sqlType != 16 )
             bv = info.data.getString( -1, session.conversion );
        else
            bv = info.data.getBoolean( session.conversion ) ? "1" : "0";

        // Written without padding, unlike the fixed-width DrdaCharValue.
        out.writeString( bv, session.charEncoding );
    } // writeValue

    @Override
    public void readValue( DrdaInputReader inr, DrdaReadContext readContext )
        throws com.dalretec.db2util.UtilException, SQLException
    {
        // A non-zero indicator byte means NULL and no length or data follows.
        isNull = inr.input.readByte() != 0;
        if ( ! isNull )
        {
            // The length prefix is a byte count, and the buffer is grown only when it is too
            // small.
            length = inr.input.readShort();
            buffer = session.bufferCache.obtain( buffer, length );
            inr.input.read( buffer, 0, length );
        }
    }

    private final Reader getReader() throws com.dalretec.db2util.UtilException
    {
        // Decodes lazily from the shared buffer; the reader has to be consumed before that buffer
        // is reused.
        return info.decoder.openReader( new ByteArrayInputStream( buffer, 0, length ) );
    }

    @Override
    public DataValue getValue( int i, DrdaColumn c )
        throws com.dalretec.db2util.UtilException, SQLException
    {
        DataValue av;

        // Binary columns get a copy of the bytes; text columns get a decoding reader.
        if ( info.binaryData )
        {
            av = session.valueFactory.bytesValue();
            if ( isNull ) av.setNull();
            else     av.setBytes(copyBytes( buffer, 0, length ) );
        }
        else
        {
            av = session.valueFactory.characterStreamValue();
            if ( isNull ) av.setNull();
            else     av.setCharacterStream( getReader() );
        }
        return av;
    }

    @Override
    public void send()
        throws com.dalretec.db2util.UtilException, SQLException
    {
        if ( info.binaryData )
        {
            if ( isNull ) info.data.setNull( 2 );
            else     info.data.setBytes(copyBytes( buffer, 0, length ) );
        }
        else
        {
            if ( isNull ) info.data.setNull( 18 );
            else     info.data.setCharacterStream( getReader() );
        }
    } //send

    @Override
    public void restore( IUtilCacheableArgs args )
    {
        super.restore( args );

        // The next obtain() starts from the shared empty array.
        buffer = UtilByteArrayCache.EMPTY;
    }

    @Override
    public void release( IUtilCacheableArgs args )
    {
        session.bufferCache.recycle( buffer );
    }
} // DrdaVarcharReaderValue
