package com.dalretec.jdbc.db2.drda;

import com.dalretec.jdbc.db2base.DataValue;
import com.dalretec.jdbc.db2base.DrdaReadContext;
import com.dalretec.jdbc.db2base.StatementContext;

import java.sql.SQLException;

/**
 * Column value for a 4-byte signed integer column.
 */
public class DrdaIntegerValue extends ColumnValue
{
    private   static    String  footprint = "$Revision: #1 $";

    int    value;

    public DrdaIntegerValue( DrdaContext ac )
    {
        super( ac );

        sqlType = 3;
        drdaType = 497;
        fixedLength = true;
        isParameter = true;
        isNull = false;  // Defines whether the value is NULL
    }

    @Override
    public void writeValue( DrdaOutputStream out, StatementContext sqlo )
        throws com.dalretec.db2util.UtilException, SQLException
    {
        out.writeInt( info.data.getInt( session.conversion ) );
    } // writeValue

    @Override
    public void readValue( DrdaInputReader inr, DrdaReadContext readContext )
        throws com.dalretec.db2util.UtilException, SQLException
    {
        // A non-zero indicator byte means NULL and no value bytes follow.
        isNull = inr.input.readByte() != 0;
        if ( ! isNull ) {
            // The byte order must be set before readInt so the value is decoded in the order the
            // server sends.
            inr.input.byteSwap = session.byteSwap;
            value = inr.input.readInt();
        }
    }

    @Override
    public void  setParams( int len, int ty, int skip, long vary )
    {
        // Ten digits cover the int range; the display size adds the sign, for example -2147483648
        // is 11 characters.
        info.precision = 10;
        info.displaySize = 11;
        info.length = len;
        info.scale = 0;
        info.ccsid = 0;
    }

    @Override
    public void readParams( DrdaInputReader inr, DrdaReadContext readContext )
        throws com.dalretec.db2util.UtilException, SQLException
    {
        // The declared length comes from the stream; precision, scale and CCSID stay fixed.
        info.length = inr.input.readShort();
        info.precision = 10;
        info.scale = 0;
        info.ccsid = 0;
        info.displaySize = 11;
    }

    @Override
    public DataValue getValue( int i, DrdaColumn c )
        throws com.dalretec.db2util.UtilException, SQLException
    {
        DataValue av = session.valueFactory.intValue();
        if ( isNull ) av.setNull();
        else     av.setInt( value );
        return av;
    }

    @Override
    public void send()
        throws com.dalretec.db2util.UtilException, SQLException
    {
        if      ( isNull ) info.data.setNull( 4 );
        else          info.data.setInt( value );
    } //send
} // DrdaIntegerValue
