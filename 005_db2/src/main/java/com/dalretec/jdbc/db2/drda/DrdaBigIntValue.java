package com.dalretec.jdbc.db2.drda;

import com.dalretec.jdbc.db2base.DataValue;
import com.dalretec.jdbc.db2base.DrdaReadContext;
import com.dalretec.jdbc.db2base.StatementContext;

import java.sql.SQLException;

/**
 * Column value for an 8-byte signed integer column.
 */
public class DrdaBigIntValue extends ColumnValue
{
    private   static    String  footprint = "$Revision: #1 $";

    long     value;

    public DrdaBigIntValue( DrdaContext ac )
    {
        super( ac );

        sqlType = 23;
        drdaType = 493;
        fixedLength = true;
        isParameter = true;
        isNull = false;  // Defines whether the value is NULL

        // Servers at version 8.0 and 8.1 get compatibility mode 3; every other server version
        // keeps the inherited mode.
        if ( ac.serverMajorVersion == 8 &&
             ac.serverMinorVersion  < 2 )
        {
            compatibilityMode = 3;
        }
    }

    @Override
    public void writeValue( DrdaOutputStream out, StatementContext sqlo )
        throws com.dalretec.db2util.UtilException, SQLException
    {
        out.writeLong( info.data.getLong( session.conversion ) );
    } // writeValue

    @Override
    public void readValue( DrdaInputReader inr, DrdaReadContext readContext )
        throws com.dalretec.db2util.UtilException, SQLException
    {
        // A non-zero indicator byte means NULL and no value bytes follow.
        isNull = inr.input.readByte() != 0;
        if ( ! isNull ) {
            // The swap flag picks between two read methods here instead of being set on the stream
            // as it is for the shorter integers.
            if ( session.byteSwap )
                value = inr.input.readSwappedLong();
            else
                value = inr.input.readLong();
        }
    }

    @Override
    public void  setParams( int len, int ty, int skip, long vary )
    {
        // Nineteen digits cover the long range; the display size adds the sign, for example
        // -9223372036854775808 is 20 characters.
        info.precision = 19;
        info.displaySize = 20;
        info.length = len;
        info.scale = 0;
        info.ccsid = 0;
    }

    @Override
    public void readParams( DrdaInputReader inr, DrdaReadContext readContext )
        throws com.dalretec.db2util.UtilException, SQLException
    {
        info.length = inr.input.readShort();
        info.precision = 19;
        info.scale = 0;
        info.ccsid = 0;
        info.displaySize = 20;
    }

    @Override
    public DataValue getValue( int i, DrdaColumn c )
        throws com.dalretec.db2util.UtilException, SQLException
    {
        DataValue av = session.valueFactory.longValue();
        if ( isNull ) av.setNull();
        else     av.setLong( value );
        return av;
    }

    @Override
    public void send()
        throws com.dalretec.db2util.UtilException, SQLException
    {
        if ( isNull ) info.data.setNull( 5 );
        else     info.data.setLong( value );
    } //send
} // DrdaBigIntValue
