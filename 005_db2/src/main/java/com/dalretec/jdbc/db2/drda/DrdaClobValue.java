package com.dalretec.jdbc.db2.drda;

import com.dalretec.db2util.IUtilCacheableArgs;
import com.dalretec.db2util.UtilByteArrayCache;
import com.dalretec.jdbc.db2base.DataValue;
import com.dalretec.jdbc.db2base.DrdaReadContext;
import com.dalretec.jdbc.db2base.StatementContext;

import java.io.ByteArrayInputStream;
import java.sql.SQLException;

/**
 * Column value for a character large object; the data arrives inline with a length prefix and is
 * handed out as a reader.
 */
public class DrdaClobValue extends ColumnValue
{
    private   static    String  footprint = "$Revision: #2 $";

    byte[]                  buffer;
    int                     length;

    public DrdaClobValue( DrdaContext ac )
    {
        super( ac );

        sqlType = 59;
        drdaType = 473;
        fixedLength = true;
        isParameter = true;
        isNull = false;  // Defines whether the value is NULL
        isLob = true;
        lengthSet = true;
        charType = false;
    }

    @Override
    public void writeValue( DrdaOutputStream out, StatementContext sqlo )
        throws com.dalretec.db2util.UtilException, SQLException
    {
        String  bv;

        // Bit and boolean sources (-7, 16) are written as "1" or "0"; other types use their string
        // form.
        if ( info.data.sqlType != -7 &&
             info.data.sqlType != 16 )
             bv = info.data.getString( -1, session.conversion );
        else
            bv = info.data.getBoolean( session.conversion ) ? "1" : "0";

            // Written through the LOB string path in the clob encoding instead of as a padded
            // fixed field.
            out.writeLobString( bv, session.clobEncoding );
    } // writeValue

    @Override
    public void readValue( DrdaInputReader inr, DrdaReadContext readContext )
        throws com.dalretec.db2util.UtilException, SQLException
    {
        isNull = inr.input.readByte() != 0;
        if ( ! isNull )
        {
            // The prefix counts two-byte characters, so it is doubled to get bytes, for example a
            // prefix of 10 reads 20 bytes.
            length = inr.input.readShort() << 1;
            buffer = session.bufferCache.obtain( buffer, length );
            inr.input.read( buffer, 0, length );
        }
    }

    @Override
    public DataValue getValue( int i, DrdaColumn c )
        throws com.dalretec.db2util.UtilException, SQLException
    {
        // The reader decodes directly from the cached buffer, so it must be drained before the
        // next row is read or the buffer is released.
        DataValue av = session.valueFactory.characterStreamValue();
        if (isNull ) av.setNull();
        else     av.setCharacterStream( info.decoder.openReader( new ByteArrayInputStream( buffer, 0, length ) ));
        return av;
    }


    @Override
    public void send()
        throws com.dalretec.db2util.UtilException, SQLException
    {
        if ( isNull ) info.data.setNull( 18 );
        else     info.data.setCharacterStream( info.decoder.openReader( new ByteArrayInputStream( buffer, 0, length ) ));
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
} // DrdaClobValue
