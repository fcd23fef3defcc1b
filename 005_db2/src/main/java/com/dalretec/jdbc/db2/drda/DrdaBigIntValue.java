/*
 * Carries one 64-bit integer column value between the driver and the server. writeRequest sends
 * the bound parameter's long from info.dbInfo. readResponse reads a one-byte null indicator and
 * then eight bytes, with the byte order chosen by connection.ebcdicFlag, and keeps the result in
 * value and isSuspended. fetchRow wraps that state in a new long DataValue and finish stores it
 * back into info.dbInfo, so readResponse must run first for the current row. setLengths and
 * readHeader fill the fixed metadata for the type.
 */
package com.dalretec.jdbc.db2.drda;

import com.dalretec.jdbc.db2base.DataValue;
import com.dalretec.jdbc.db2base.DrdaReadContext;
import com.dalretec.jdbc.db2base.DrdaWriteContext;

import java.sql.SQLException;

public class DrdaBigIntValue extends ColumnValue
{
    private   static    String  footprint = "$Revision: #1 $";

    long     value;

    public DrdaBigIntValue( DrdaContext ac )
    {
        super( ac );

        rowCount = 23;
        columnCount = 493;
        hasData = true;
        isInitialized = true;
        isSuspended = false;  // Defines whether the value is NULL

        // Only a server reporting major version 8 with a minor version below 2 gets blockSize 3;
        // every other version keeps whatever blockSize held after super(ac).
        if ( ac.serverMajorVersion == 8 &&
             ac.serverMinorVersion  < 2 )
        {
            blockSize = 3;
        }
    }

    @Override
    public void writeRequest( DrdaOutputStream out, DrdaWriteContext sqlo )
        throws com.dalretec.db2util.DRDAProtocolException, SQLException
    {
        out.writeLong( info.dbInfo.getLong( connection.errorFactory ) );
    } // writeRequest

    @Override
    public void readResponse( DrdaInputReader inr, DrdaReadContext readContext )
        throws com.dalretec.db2util.DRDAProtocolException, SQLException
    {
        // Any nonzero indicator byte marks NULL, and then no value bytes are read, so value keeps
        // whatever the previous row left in it.
        isSuspended = inr.inputStream.readByte() != 0;
        if ( ! isSuspended ) {
            // The byte order picks between two read methods here instead of being set on the stream
            // as it is for the shorter integers.
            if ( !connection.ebcdicFlag )
                value = inr.inputStream.readLittleEndianLong();
            else
                value = inr.inputStream.readBigEndianLong();
        }
    }

    @Override
    public void  setLengths( int len, int ty, int skip, long vary )
    {
        // Precision 19 and displaySize 20 are fixed for this type; only len comes from the caller.
        info.precision = 19;
        info.displaySize = 20;
        info.length = len;
        info.scale = 0;
        info.ccsid = 0;
    }

    @Override
    public void readHeader( DrdaInputReader inr, DrdaReadContext readContext )
        throws com.dalretec.db2util.DRDAProtocolException, SQLException
    {
        // Only the length comes from the stream; the other fields get the same constants as in
        // setLengths.
        info.length = inr.inputStream.readShort();
        info.precision = 19;
        info.scale = 0;
        info.ccsid = 0;
        info.displaySize = 20;
    }

    @Override
    public DataValue fetchRow( int i, DrdaColumn c )
        throws com.dalretec.db2util.DRDAProtocolException, SQLException
    {
        // A new DataValue is built on each call, so rows already handed out keep their own long.
        DataValue av = connection.valueFactory.newLongValue();
        if ( isSuspended ) av.setNull();
        else     av.setLong( value );
        return av;
    }

    @Override
    public void finish()
        throws com.dalretec.db2util.DRDAProtocolException, SQLException
    {
        // Stores the last value read into info.dbInfo, or uses setNull when the indicator marked
        // it NULL.
        if ( isSuspended ) info.dbInfo.setNull( 5 );
        else     info.dbInfo.setLong( value );
    } // finish
} // DrdaBigIntValue
