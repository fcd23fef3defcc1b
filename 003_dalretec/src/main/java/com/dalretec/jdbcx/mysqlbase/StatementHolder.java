package com.dalretec.jdbcx.mysqlbase;


/**
 * A statement handed out by a pooled connection's handle.
 */
public class StatementHolder
{
    private static String footprint = "$Revision:   1.0.0.0  $";

    public ParameterList parameterList;
    public java.sql.Statement statement;

    public StatementHolder()
    {
    }

    public StatementHolder(ParameterList parameterList, java.sql.Statement statement)
    {
        init(parameterList, statement);
    }

    public void init(ParameterList parameterList, java.sql.Statement statement)
    {
        this.parameterList = parameterList;
        this.statement = statement;
    }
}
