package com.dalretec.jdbc.sqlserver.tds;

/**
 * One parameter of a request: its value and the server type it is declared as (typeName, e.g.
 * "int" or "varchar(max)", and precision), filled in from the procedure's metadata where the
 * statement calls a procedure.
 */
public class TdsParameter
{
    private static String footprint = "$Revision:   1.0.0.0  $";

    public Object value;
    public String typeName;
    public int precision;

    public TdsParameter(Object value)
    {
        this.value = value;
    }
}
