package com.dalretec.jdbc.db2.drda;

import com.dalretec.db2util.DRDAProtocolException;
import com.dalretec.jdbc.db2base.DataValue;
import com.dalretec.jdbc.db2base.DrdaReadContext;

import java.sql.SQLException;

/**
 * Nullable single-byte CLOB column (type code 203): a null indicator byte, then what the non-null form (ServerClobValue, code 202) reads;
 * a NULL has nothing after the indicator.
 */
public class NullableClobValue extends ServerClobValue
{
    private static String footprint = "$Revision: #1 $";

    public NullableClobValue(DrdaContext drdaContext)
    {
        super(drdaContext);
        rowCount = 203;
        columnCount = 409;
        hasData = true;
    }

    @Override
    public void readResponse(DrdaInputReader drdaStream, DrdaReadContext rdx)
        throws DRDAProtocolException, SQLException
    {
        // Defines whether the value is NULL
        isSuspended = (drdaStream.inputStream.readByte() != 0);
        // Any nonzero indicator counts as NULL; returning before the superclass read consumes no
        // bytes past the indicator, so the next column starts at the right place.
        if (isSuspended)
        {
            info.hasParameters = false;
            return;
        }
        super.readResponse(drdaStream, rdx);
    }

    @Override
    public DataValue fetchRow(int _protocolType, DrdaColumn dumpColumn)
        throws DRDAProtocolException, SQLException
    {
        // isSuspended is the NULL state set by readResponse, so readResponse must run before this.
        if (!isSuspended)
            return super.fetchRow(_protocolType, dumpColumn);
        // A NULL gives a CLOB holder set to null, not whatever the superclass last read.
        DataValue value = connection.valueFactory.newClobValue();
        value.setNull();
        return value;
    }
}
