package com.dalretec.jdbc.db2.drda;

import com.dalretec.db2util.IUtilCacheableArgs;
import com.dalretec.db2util.UtilByteArrayCache;
import com.dalretec.jdbc.db2base.DataValue;
import com.dalretec.jdbc.db2base.DrdaReadContext;
import com.dalretec.jdbc.db2base.StatementContext;

import java.sql.SQLException;

/**
 * Column value for a fixed-length character column written in the single-byte character encoding
 * with the session char pad.
 */
public class DrdaCharValue extends ColumnValue
{
    private   static    String  footprint = "$Revision: #2 $";

    byte[]                  buffer;
    int                     length;

    public DrdaCharValue( DrdaContext ac )
    {
        super( ac );

        sqlType = 49;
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

        // Bit and boolean sources (-7, 16) become "1" or "0"; other source types use their string
        // conversion.
        if ( info.data.sqlType != -7 &&
             info.data.sqlType != 16 )
             bv = info.data.getString( -1, session.conversion );
        else
            bv = info.data.getBoolean( session.conversion ) ? "1" : "0";

        // Pads to info.length bytes with session.charPad so the field keeps its fixed width.
        out.writePaddedString( bv, session.charEncoding, info.length, session.charPad );
    } // writeValue

    @Override
    public void readValue( DrdaInputReader inr, DrdaReadContext readContext )
        throws com.dalretec.db2util.UtilException, SQLException
    {
        // A non-zero indicator byte marks NULL; in that case buffer and length keep their earlier
        // contents and are not read.
        isNull = inr.input.readByte() != 0;
        if ( ! isNull )
        {
            // Fixed-width read: always info.length bytes are requested, with no length prefix.
            buffer = session.bufferCache.obtain( buffer, info.length );
            length = inr.input.read( buffer, 0, info.length );
        }
    }

    @Override
    public DataValue getValue( int i, DrdaColumn c )
        throws com.dalretec.db2util.UtilException, SQLException
    {
        DataValue    av;

        // Binary columns are copied out of the reused buffer; text columns are decoded with the
        // column decoder.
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

        // Resets to the shared empty array so the next obtain() starts from a clean buffer.
        buffer = UtilByteArrayCache.EMPTY;
    }

    @Override
    public void release( IUtilCacheableArgs args )
    {
        session.bufferCache.recycle( buffer );
    }
} // DrdaCharValue
