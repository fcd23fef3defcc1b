package com.dalretec.jdbc.db2base;

import com.dalretec.jdbc.mysqlbase.BaseConnection;

/**
 * Makes the values the DB2 type handlers return for a fetched column (DrdaContext.valueFactory),
 * each typed for the NULL it may hold.
 */
public class DataValueFactory
{
    private static String footprint = "$Revision: #1 $";

    /** The JDBC connection whose error factory the values' conversions use; may be null. */
    public BaseConnection connection;

    /**
     * Each value made here gets the connection as it stands at that moment; changing the field
     * later reaches only values made after the change.
     */
    public DataValueFactory(BaseConnection connection)
    {
        this.connection = connection;
    }

    public DataValue newBytesValue() { return new DataValue(2, connection); }

    public DataValue newShortValue() { return new DataValue(3, connection); }

    public DataValue newIntValue() { return new DataValue(4, connection); }

    public DataValue newLongValue() { return new DataValue(5, connection); }

    public DataValue newFloatValue() { return new DataValue(6, connection); }

    public DataValue newDoubleValue() { return new DataValue(7, connection); }

    public DataValue newDecimalValue() { return new DataValue(8, connection); }

    public DataValue newStringValue() { return new DataValue(10, connection); }

    public DataValue newDateValue() { return new DataValue(11, connection); }

    public DataValue newTimeValue() { return new DataValue(12, connection); }

    /**
     * This is the only value of its own class; the others are DataValue objects told apart by
     * holder type.
     */
    public CharValue newCharValue() { return new CharValue(connection); }

    public DataValue newBinaryStreamValue() { return new DataValue(14, connection); }

    public DataValue newCharacterStreamValue() { return new DataValue(18, connection); }

    /**
     * A BLOB gets the same holder type as newBytesValue, and a CLOB (below) the same as
     * newStringValue.
     */
    public DataValue newBlobValue() { return new DataValue(2, connection); }

    public DataValue newClobValue() { return new DataValue(10, connection); }
}
