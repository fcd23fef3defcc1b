package com.dalretec.jdbc.db2.drda;

/**
 * Double-byte CLOB column (type code 204): what the nullable form (StreamingLobColumn, code 205) reads, without the null
 * indicator byte before it.
 */
public class DbClobValue extends StreamingLobColumn
{
    private static String footprint = "$Revision: #1 $";

    /**
     * The codes 204 and 412 set here replace any the parent constructor set.
     */
    public DbClobValue(DrdaContext drdaContext)
    {
        super(drdaContext);
        rowCount = 204;
        columnCount = 412;
        hasData = false;
    }
}
