package com.dalretec.jdbc.db2.drda;

import com.dalretec.jdbc.db2base.DataValue;
import com.dalretec.jdbc.db2base.DrdaReadContext;
import com.dalretec.jdbc.db2base.StatementContext;

import java.sql.SQLException;

/**
 * Column value for a 2-byte signed integer column.
 */
public class DrdaSmallIntValue extends ColumnValue
{
    private   static    String  footprint = "$Revision: #1 $";

    short    value;

    public DrdaSmallIntValue( DrdaContext ac )
    {
        super( ac );

        sqlType = 5;
        drdaType = 501;
        fixedLength = true;
        isParameter = true;
        isNull = false;  // Defines whether the value is NULL
    }

    @Override
    public void writeValue( DrdaOutputStream out, StatementContext sqlo )
        throws com.dalretec.db2util.UtilException, SQLException
    {
        out.writeShort( info.data.getShort( session.conversion ) );
    } // writeValue

    @Override
    public void readValue( DrdaInputReader inr, DrdaReadContext readContext )
        throws com.dalretec.db2util.UtilException, SQLException
    {
        // The null-indicator byte comes first; a non-zero value means NULL and no short follows.
        isNull = inr.input.readByte() != 0;
        if ( ! isNull ) {
            // The byte order must be set before reading, since the stream is shared and another
            // column may have left it in a different state.
            inr.input.byteSwap = session.byteSwap;
            value = inr.input.readShort();
        }
    }

    @Override
    public void  setParams( int len, int ty, int skip, long vary )
    {
        // Five decimal digits cover the short range; the display size adds one place for the sign,
        // for example -32768 is 6 characters.
        info.precision = 5;
        info.displaySize = 6;
        info.length = len;
        info.scale = 0;
        info.ccsid = 0;
    }

    @Override
    public void readParams( DrdaInputReader inr, DrdaReadContext readContext )
        throws com.dalretec.db2util.UtilException, SQLException
    {
        // The parameter length is read from the stream, while precision and scale are fixed for
        // this type.
        info.length = inr.input.readShort();
        info.precision = 5;
        info.scale = 0;
        info.ccsid = 0;
        info.displaySize = 6;
    }

    @Override
    public DataValue getValue( int i, DrdaColumn c )
        throws com.dalretec.db2util.UtilException, SQLException
    {
        DataValue av = session.valueFactory.shortValue();
        if ( isNull ) av.setNull();
        else      av.setShort( value );
        return av;
    }

    @Override
    public void send()
        throws com.dalretec.db2util.UtilException, SQLException
    {
        // A NULL value is still reported with the short type code, so the target keeps the column
        // type.
        if ( isNull ) info.data.setNull( 3 );
        else     info.data.setShort( value );
    } //send
} // DrdaSmallIntValue
