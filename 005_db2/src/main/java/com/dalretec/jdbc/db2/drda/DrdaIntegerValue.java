/*
 * Carries one 32-bit integer column value between the driver and the server. writeRequest sends
 * the parameter's int from info.dbInfo. readResponse reads a null indicator and then four bytes,
 * in a byte order set from connection.ebcdicFlag. fetchRow turns the last value read into a new
 * int DataValue and finish stores it into info.dbInfo. setLengths and readHeader fill fixed
 * precision and display-size metadata.
 */
package com.dalretec.jdbc.db2.drda;

import com.dalretec.jdbc.db2base.DataValue;
import com.dalretec.jdbc.db2base.DrdaReadContext;
import com.dalretec.jdbc.db2base.DrdaWriteContext;

import java.sql.SQLException;

public class DrdaIntegerValue extends ColumnValue
{
    private   static    String  footprint = "$Revision: #1 $";

    int    value;

    public DrdaIntegerValue( DrdaContext ac )
    {
        super( ac );

        rowCount = 3;
        columnCount = 497;
        hasData = true;
        isInitialized = true;
        isSuspended = false;  // Defines whether the value is NULL
    }

    @Override
    public void writeRequest( DrdaOutputStream out, DrdaWriteContext sqlo )
        throws com.dalretec.db2util.DRDAProtocolException, SQLException
    {
        out.writeInt( info.dbInfo.getInt( connection.errorFactory ) );
    } // writeRequest

    @Override
    public void readResponse( DrdaInputReader inr, DrdaReadContext readContext )
        throws com.dalretec.db2util.DRDAProtocolException, SQLException
    {
        isSuspended = inr.inputStream.readByte() != 0;
        if ( ! isSuspended ) {
            // bigEndian is set on the shared input stream before the read and is left set
            // afterwards.
            inr.inputStream.bigEndian = connection.ebcdicFlag;
            value = inr.inputStream.readInt();
        }
    }

    @Override
    public void  setLengths( int len, int ty, int skip, long vary )
    {
        // Precision 10 and displaySize 11 are fixed; only len comes from the caller.
        info.precision = 10;
        info.displaySize = 11;
        info.length = len;
        info.scale = 0;
        info.ccsid = 0;
    }

    @Override
    public void readHeader( DrdaInputReader inr, DrdaReadContext readContext )
        throws com.dalretec.db2util.DRDAProtocolException, SQLException
    {
        // Only the length is read from the stream; the other fields match setLengths.
        info.length = inr.inputStream.readShort();
        info.precision = 10;
        info.scale = 0;
        info.ccsid = 0;
        info.displaySize = 11;
    }

    @Override
    public DataValue fetchRow( int i, DrdaColumn c )
        throws com.dalretec.db2util.DRDAProtocolException, SQLException
    {
        // A new DataValue is built on each call, so earlier rows keep their own int.
        DataValue av = connection.valueFactory.newIntValue();
        if ( isSuspended ) av.setNull();
        else     av.setInt( value );
        return av;
    }

    @Override
    public void finish()
        throws com.dalretec.db2util.DRDAProtocolException, SQLException
    {
        // When the value is NULL, setNull gets this class's code and value is ignored.
        if      ( isSuspended ) info.dbInfo.setNull( 4 );
        else          info.dbInfo.setInt( value );
    } //send
} // DrdaIntegerValue
