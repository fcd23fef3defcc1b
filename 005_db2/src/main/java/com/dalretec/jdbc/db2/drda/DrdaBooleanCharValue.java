package com.dalretec.jdbc.db2.drda;

import com.dalretec.db2util.IUtilCacheableArgs;
import com.dalretec.db2util.UtilByteArrayCache;
import com.dalretec.jdbc.db2base.DataValue;
import com.dalretec.jdbc.db2base.DrdaReadContext;
import com.dalretec.jdbc.db2base.StatementContext;

import java.sql.SQLException;

/**
 * Column value for a fixed-length character column written in the graphic encoding; the byte
 * layout matches DrdaCharValue, only the encoding and pad used when writing differ.
 */
public class DrdaBooleanCharValue extends ColumnValue
{
    private   static    String  footprint = "$Revision: #2 $";

    byte[]                  buffer;
    int                     length;

    public DrdaBooleanCharValue( DrdaContext ac )
    {
        super( ac );

        sqlType = 61;
        drdaType = 453;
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

        // Bit and boolean sources (-7, 16) are sent as the text "1" or "0"; every other source
        // type goes through its string conversion.
        if ( info.data.sqlType != -7 &&
             info.data.sqlType != 16 )
             bv = info.data.getString( -1, session.conversion );
        else
            bv = info.data.getBoolean( session.conversion ) ? "1" : "0";

        // Writes exactly info.length bytes, padding with session.graphicPad, so the field stays
        // fixed-width on the wire.
        out.writePaddedString( bv, session.graphicEncoding, info.length, session.graphicPad );
    } // writeValue

    @Override
    public void readValue( DrdaInputReader inr, DrdaReadContext readContext )
        throws com.dalretec.db2util.UtilException, SQLException
    {
        // A leading null-indicator byte precedes the data; any non-zero byte means NULL and no
        // data bytes follow.
        isNull = inr.input.readByte() != 0;
        if ( ! isNull )
        {
            // Reuses the held buffer when it is large enough; the data length is the declared
            // column length, not a prefix from the stream.
            buffer = session.bufferCache.obtain( buffer, info.length );
            // The count actually read is kept, and decoding uses it rather than info.length.
            length = inr.input.read( buffer, 0, info.length );
        }
    }

    @Override
    public DataValue getValue( int i, DrdaColumn c )
        throws com.dalretec.db2util.UtilException, SQLException
    {
        DataValue    av;

        // Binary columns are returned as a copy of the bytes, so the caller never holds the reused
        // buffer.
        if ( info.binaryData )
        {
            av = session.valueFactory.bytesValue();
            if ( isNull ) av.setNull();
            else av.setBytes( copyBytes( buffer, 0, length ) );
        }
        else
        {
            av = session.valueFactory.stringValue();
            if ( isNull ) av.setNull();
            else  av.setString( info.decoder.decode( buffer, 0, length ) );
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
            else     info.data.setBytes( copyBytes( buffer, 0, length ) );
        }
        else
        {
            if ( isNull ) info.data.setNull( 10 );
            else
            {
                String  s = info.decoder.decode( buffer, 0, length );
                info.data.setString( s );
            }
        }
    } //send

    @Override
    public void restore( IUtilCacheableArgs args )
    {
        super.restore( args );

        // Starts each reuse with the shared empty array so obtain() allocates or reuses fresh
        // space.
        buffer = UtilByteArrayCache.EMPTY;
    }

    @Override
    public void release( IUtilCacheableArgs args )
    {
        // Gives the buffer back to the session cache; the buffer must not be used after this call.
        session.bufferCache.recycle( buffer );
    }
} // DrdaBooleanCharValue
