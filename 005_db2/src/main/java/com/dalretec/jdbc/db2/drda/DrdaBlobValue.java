package com.dalretec.jdbc.db2.drda;

/**
 * BLOB column (type code 200): what the nullable form (DrdaLobLocator, code 201) reads, without the null
 * indicator byte before it.
 */
public class DrdaBlobValue extends DrdaLobLocator
{
    private static String footprint = "$Revision: #1 $";

    /**
     * The codes 200 and 404 set here replace any the parent constructor set.
     */
    public DrdaBlobValue(DrdaContext drdaContext)
    {
        super(drdaContext);
        rowCount = 200;
        columnCount = 404;
        hasData = false;
    }
}
