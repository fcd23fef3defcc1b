package com.dalretec.jdbc.db2base;

import com.dalretec.jdbc.mysqlbase.BaseConnection;

/**
 * A parameter value on its way to the server (DrdaRequestState.dbInfo): a DataValue that also
 * carries the java.sql.Types type the application gave it.
 */
public class DrdaColumnAccessor extends DataValue
{
    private static String footprint = "$Revision: #1 $";

    /** java.sql.Types of the value as set; the handlers write BIT and BOOLEAN as "1" or "0". */
    public int sqlType;
    /** Decimal places of a DECIMAL parameter, as described by the server. */
    public int scale;

    /**
     * holderType picks the DataValue holder, as the factory's numbers do; sqlType is kept apart
     * from it and may differ.
     */
    public DrdaColumnAccessor(int sqlType, int holderType, BaseConnection connection)
    {
        super(holderType, connection);
        this.sqlType = sqlType;
    }
}
