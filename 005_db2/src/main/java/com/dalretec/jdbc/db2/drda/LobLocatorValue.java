package com.dalretec.jdbc.db2.drda;

/**
 * BLOB locator column (type code 24): what the nullable form (IntegerColumnValue, code 25) reads, without the null
 * indicator byte before it.
 */
public class LobLocatorValue extends IntegerColumnValue
{
    private static String footprint = "$Revision: #1 $";

    public LobLocatorValue(DrdaContext drdaContext)
    {
        super(drdaContext);
        // Type code 24; hasData stays false as in the non-null ServerClobValue, while the nullable
        // forms set it true.
        rowCount = 24;
        columnCount = 960;
        hasData = false;
    }
}
