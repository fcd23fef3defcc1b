/*
 * Carries one 16-bit integer column value between the driver and the server. writeRequest sends
 * the parameter's short from info.dbInfo. readResponse reads a null indicator and then two bytes,
 * in a byte order set from connection.ebcdicFlag. fetchRow turns the last value read into a new
 * short DataValue and finish stores it into info.dbInfo, so readResponse must run first for the
 * current row. setLengths and readHeader fill fixed precision and display-size metadata.
 */
package com.dalretec.jdbc.db2.drda;

import com.dalretec.jdbc.db2base.DataValue;
import com.dalretec.jdbc.db2base.DrdaReadContext;
import com.dalretec.jdbc.db2base.DrdaWriteContext;

import java.sql.SQLException;

public class DrdaSmallIntValue extends ColumnValue
{
    private   static    String  footprint = "$Revision: #1 $";

    short    value;

    public DrdaSmallIntValue( DrdaContext ac )
    {
        super( ac );

        rowCount = 5;
        columnCount = 501;
        hasData = true;
        isInitialized = true;
        isSuspended = false;  // Defines whether the value is NULL
    }

    @Override
    public void writeRequest( DrdaOutputStream out, DrdaWriteContext sqlo )
        throws com.dalretec.db2util.DRDAProtocolException, SQLException
    {
        out.writeShort( info.dbInfo.getShort( connection.errorFactory ) );
    } // writeRequest

    @Override
    public void readResponse( DrdaInputReader inr, DrdaReadContext readContext )
        throws com.dalretec.db2util.DRDAProtocolException, SQLException
    {
        isSuspended = inr.inputStream.readByte() != 0;
        if ( ! isSuspended ) {
            // The byte order is set on the stream from ebcdicFlag before the two-byte read; for
            // example, when the flag is true the first byte read is the high byte.
            inr.inputStream.bigEndian = connection.ebcdicFlag;
            value = inr.inputStream.readShort();
        }
    }

    @Override
    public void  setLengths( int len, int ty, int skip, long vary )
    {
        // Precision 5 and displaySize 6 are fixed; only len is taken from the caller.
        info.precision = 5;
        info.displaySize = 6;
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
        info.precision = 5;
        info.scale = 0;
        info.ccsid = 0;
        info.displaySize = 6;
    }

    @Override
    public DataValue fetchRow( int i, DrdaColumn c )
        throws com.dalretec.db2util.DRDAProtocolException, SQLException
    {
        // A new DataValue is built on each call, so earlier rows keep their own short.
        DataValue av = connection.valueFactory.newShortValue();
        if ( isSuspended ) av.setNull();
        else      av.setShort( value );
        return av;
    }

    @Override
    public void finish()
        throws com.dalretec.db2util.DRDAProtocolException, SQLException
    {
        // When the value is NULL, setNull gets this class's code and value is ignored.
        if ( isSuspended ) info.dbInfo.setNull( 3 );
        else     info.dbInfo.setShort( value );
    } //send
} // DrdaSmallIntValue
