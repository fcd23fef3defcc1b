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
    /** Digits after the point of a decimal value. */
    public int scale;
    /** An output parameter: its value comes back in a RETURNVALUE token. */
    public boolean output;

    public TdsParameter(Object value)
    {
        this.value = value;
    }

    public TdsParameter(Object value, String typeName)
    {
        this.value = value;
        this.typeName = typeName;
    }
}
