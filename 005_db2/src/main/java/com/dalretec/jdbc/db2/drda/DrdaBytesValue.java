package com.dalretec.jdbc.db2.drda;

import com.dalretec.db2util.IUtilCacheableArgs;
import com.dalretec.db2util.UtilByteArrayCache;
import com.dalretec.jdbc.db2base.DataValue;
import com.dalretec.jdbc.db2base.DrdaReadContext;
import com.dalretec.jdbc.db2base.StatementContext;

import java.sql.SQLException;

/**
 * Column value for a length-prefixed binary column that is always returned as a copied byte array.
 */
public class DrdaBytesValue extends ColumnValue
{
    private   static    String  footprint = "$Revision: #1 $";

    byte[]                  buffer;
    private   int                     length;

    public DrdaBytesValue( DrdaContext ac )
    {
        super( ac );

        sqlType = 195;
        drdaType = 909;
        fixedLength = true;
        isParameter = true;
        isNull = false;  // Defines whether the value is NULL
        charType = false;
    }

    @Override
    public void writeValue( DrdaOutputStream out, StatementContext sqlo )
        throws com.dalretec.db2util.UtilException, SQLException
    {
        // Writes a 2-byte length and then the raw bytes, so values longer than a short holds do
        // not fit in the prefix.
        byte[]  bv = info.data.getBytes( -1, session.conversion );
            out.writeShort( bv.length );
            out.writeBytes( bv );
    } // writeValue

    @Override
    public void readValue( DrdaInputReader inr, DrdaReadContext readContext )
        throws com.dalretec.db2util.UtilException, SQLException
    {
        // A non-zero indicator byte means NULL, and the length prefix is not present then.
        isNull = inr.input.readByte() != 0;
        if ( ! isNull )
        {
            // The data length comes from a per-row prefix, so the buffer may grow from row to row.
            length = inr.input.readShort();
            buffer = session.bufferCache.obtain( buffer, length );
            inr.input.read( buffer, 0, length );
        }
    }

    @Override
    public void  setParams( int len, int ty, int skip, long vary )
    {
        info.length = len;
        info.precision  = len;
        info.scale  = 0;
        info.ccsid = 0;
        // The display size is twice the length, two hex characters per byte, for example 8 bytes
        // display as 16.
        info.displaySize = len << 1;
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
        DataValue av = session.valueFactory.bytesValue();
        // The result is copied so it stays valid after the buffer is reused or recycled.
        if ( isNull ) av.setNull();
        else     av.setBytes( copyBytes( buffer, 0, length ) );
        return av;
    }

    @Override
    public void send()
        throws com.dalretec.db2util.UtilException, SQLException
    {
        if ( isNull ) info.data.setNull( 2 );
        else     info.data.setBytes( copyBytes( buffer, 0, length ) );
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
        // Returns the buffer to the session cache; no earlier result refers to it, because
        // getValue and send copy the bytes.
        session.bufferCache.recycle( buffer );
    }
} // DrdaBytesValue
