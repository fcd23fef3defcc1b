package com.dalretec.jdbc.db2.drda;

import com.dalretec.db2util.IUtilCacheableArgs;
import com.dalretec.db2util.UtilByteArrayCache;
import com.dalretec.jdbc.db2base.DataValue;
import com.dalretec.jdbc.db2base.DrdaReadContext;
import com.dalretec.jdbc.db2base.StatementContext;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.sql.SQLException;

/**
 * Column value for a variable-length binary column, returned either as a stream or, when a binary
 * charset is set, as decoded text.
 */
public class DrdaBinaryStreamValue extends ColumnValue
{
    private   static    String  footprint = "$Revision: #1 $";

    byte[]                  buffer;
    int                     length;

    public DrdaBinaryStreamValue( DrdaContext ac )
    {
        super( ac );

        sqlType = 43;
        drdaType = 457;

        fixedLength = true;
        isParameter = true;
        isNull = false;  // Defines whether the value is NULL

        charType = false;

    }

    @Override
    public void writeValue( DrdaOutputStream out, StatementContext sqlo )
        throws com.dalretec.db2util.UtilException, SQLException
    {
        // Writes a 2-byte length prefix followed by the bytes; lengths above the range of a short
        // do not fit in the prefix.
        byte[]  bv = info.data.getBytes( -1, session.conversion );
            out.writeShort( bv.length );
            out.writeBytes( bv );
    } // writeValue

    @Override
    public void readValue( DrdaInputReader inr, DrdaReadContext readContext )
        throws com.dalretec.db2util.UtilException, SQLException
    {
        // A non-zero indicator byte means NULL, and in that case the length prefix is not read.
        isNull = inr.input.readByte() != 0;
        if ( ! isNull )
        {
            // Unlike the fixed character types, this length comes from a prefix on the stream, so
            // it can differ on every row.
            length = inr.input.readShort();
            buffer = session.bufferCache.obtain( buffer, length );
            inr.input.read( buffer, 0, length );
        }
    }

    private final String getString() throws com.dalretec.db2util.UtilException
    {
        return info.decoder.decode( buffer, 0, length );
    }

    private final InputStream getStream() {
        // Wraps the buffer without copying it, so the stream reflects the buffer's contents when
        // it is read.
        return new ByteArrayInputStream( buffer, 0, length );
    }

    @Override
    public void setParams( int ilength, int itype, int iscale, long ochars )
    {
        info.length = ilength;
        info.precision  = ilength;
        info.scale  = 0;
        info.ccsid = 0;
        // The display size is twice the byte length, two hex characters per byte, for example 16
        // bytes display as 32.
        info.displaySize = ilength << 1;
    }

    @Override
    public void readParams( DrdaInputReader inr, DrdaReadContext readContext )
        throws com.dalretec.db2util.UtilException, SQLException
    {
        info.length    = inr.input.readShort();
        info.precision = info.length;
        info.scale  = 0;
        info.ccsid = 0;
        info.displaySize = info.length << 1;
    }  //  readParams


    @Override
    public DataValue getValue( int i, DrdaColumn c )
        throws com.dalretec.db2util.UtilException, SQLException
    {
        DataValue av;
        // A non-empty binary charset makes the bytes be decoded as text; otherwise they are given
        // out as a stream.
        if ( session.valueFactory.binaryCharset != null && session.valueFactory.binaryCharset.length() != 0 ) {
            av = session.valueFactory.stringValue();
            if ( isNull ) av.setNull();
            else     av.setString( getString() );
        }
        else
        {
            av = session.valueFactory.binaryStreamValue();
            if ( isNull )  av.setNull();
            else      av.setBinaryStream( getStream() );
        }
        return av;
    }

    @Override
    public void send()
        throws com.dalretec.db2util.UtilException, SQLException
    {
        if ( session.valueFactory.binaryCharset != null && session.valueFactory.binaryCharset.length() != 0 )
        {
            if ( isNull ) info.data.setNull( 10 );
            else     info.data.setString( getString() );
        }
        else
        {
            // The stream shares the cached buffer, so it has to be consumed before the buffer is
            // read into again or recycled.
            if ( isNull ) info.data.setNull( 14 );
            else     info.data.setBinaryStream( getStream() );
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

} // DrdaBinaryStreamValue
