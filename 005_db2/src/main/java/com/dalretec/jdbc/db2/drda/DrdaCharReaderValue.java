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
 * Column value for a length-prefixed character column, handed out as a reader or, for binary data,
 * as bytes.
 */
public class DrdaCharReaderValue extends ColumnValue
{
    private   static    String  footprint = "$Revision: #2 $";

    byte[]                  buffer;
    int                     length;

    public DrdaCharReaderValue( DrdaContext ac )
    {
        super( ac );

        sqlType = 65;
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
        // Boolean and bit sources (-7, 16) are written as "1" or "0" in the graphic encoding; all
        // other types go through writeParameter.
        if ( info.data.sqlType != -7 &&
             info.data.sqlType != 16 )
             writeParameter( info.data, out, sqlo );
        else
            out.writeString( info.data.getBoolean( session.conversion ) ? "1" : "0", session.graphicEncoding );
    } // writeValue

    @Override
    public void readValue( DrdaInputReader inr, DrdaReadContext readContext )
        throws com.dalretec.db2util.UtilException, SQLException
    {
        // A non-zero indicator byte means NULL and the length prefix is skipped.
        isNull = inr.input.readByte() != 0;
        if ( ! isNull )
        {
            // The prefix is taken as a byte count without any doubling, unlike DrdaClobValue.
            length = inr.input.readShort();
            buffer = session.bufferCache.obtain( buffer, length );
            inr.input.read( buffer, 0, length );
        }
    }

    private final Reader getReader() throws com.dalretec.db2util.UtilException
    {
        // The reader wraps the reused buffer without copying it, so it is only valid until the
        // next read or release.
        return info.decoder.openReader( new ByteArrayInputStream( buffer, 0, length ) );
    }

    @Override
    public DataValue getValue( int i, DrdaColumn c )
        throws com.dalretec.db2util.UtilException, SQLException
    {
        DataValue av;

        // Binary data is copied because the buffer is recycled; text is streamed through the
        // column decoder.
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
} // DrdaCharReaderValue
