package com.dalretec.jdbcx.mysqlbase;


/**
 * A callable statement handed out by a pooled connection's handle.
 */
public class CallableParams
{
    private static String footprint = "$Revision:   1.0.0.0  $";

    public ParameterList parameterList;
    public java.sql.CallableStatement statement;

    public CallableParams()
    {
    }

    public CallableParams(ParameterList parameterList, java.sql.CallableStatement statement)
    {
        init(parameterList, statement);
    }

    public void init(ParameterList parameterList, java.sql.CallableStatement statement)
    {
        this.parameterList = parameterList;
        this.statement = statement;
    }
}
