package com.dalretec.jdbc.db2.drda.datatypes;

import com.dalretec.jdbc.db2.drda.DrdaContext;

/**
 * A fixed-length data type whose value takes storageLength bytes; a nullable subclass steps
 * its SQL type (sqlSubtype) and its code (sqlType) up by one.
 */
public abstract class AbstractDataType extends DrdaDataType
{
    private static String revision = "$Revision: #1 $";

    /** The SQL type number (SQLTYPE); the nullable form is one more. */
    public int sqlSubtype;

    public int storageLength;

    public boolean lob;

    public AbstractDataType(DrdaContext owner, short driverType, int sqlType, String name, int jdbcType)
    {
        super(owner, driverType, sqlType, name, jdbcType);
        // sqlSubtype starts as the NOT NULL type; the nullable form is one more.
        sqlSubtype = sqlType;
    }
}
