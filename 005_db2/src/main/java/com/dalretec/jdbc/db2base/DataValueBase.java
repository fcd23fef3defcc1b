package com.dalretec.jdbc.db2base;

import com.dalretec.jdbc.mysqlbase.BaseConnection;

import java.sql.SQLException;

/**
 * A DB2 value that reads and writes its own wire form (the 006 data values): its null flag and
 * its type stand beside the holder, and its getters read its own fields.
 */
public abstract class DataValueBase extends DataValue
{
    private static String footprint = "$Revision: #1 $";

    /** True when the value read or set is SQL NULL. */
    public boolean nullFlag;

    /** The value's own type, the first one matchesType accepts. */
    public int dataType;

    public DataValueBase(int holderType, int dataType, BaseConnection connection)
    {
        super(holderType, connection);
        this.dataType = dataType;
    }

    public boolean isNull()
    {
        return nullFlag;
    }

    public boolean matchesType(int type)
    {
        return type == dataType;
    }

    public void setNull() throws SQLException
    {
        super.setNull();
        nullFlag = true;
    }
}
