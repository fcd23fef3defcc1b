package com.dalretec.jdbcx.mysqlbase;


/**
 * A prepared statement handed out by a pooled connection's handle.
 */
public class PreparedParams
{
    private static String footprint = "$Revision:   1.0.0.0  $";

    public ParameterList parameterList;
    public java.sql.PreparedStatement statement;

    public PreparedParams()
    {
    }

    public PreparedParams(ParameterList parameterList, java.sql.PreparedStatement statement)
    {
        init(parameterList, statement);
    }

    public void init(ParameterList parameterList, java.sql.PreparedStatement statement)
    {
        this.parameterList = parameterList;
        this.statement = statement;
    }
}
