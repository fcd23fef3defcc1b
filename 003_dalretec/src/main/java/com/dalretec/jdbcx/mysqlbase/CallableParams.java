/*
 * Wraps a CallableStatement made through a handle. init passes it up to the statement wrapper,
 * which calls face while it builds the proxy, so the statement the application gets implements
 * CallableStatement.
 */
package com.dalretec.jdbcx.mysqlbase;


/**
 * A callable statement handed out by a pooled connection's handle.
 */
public class CallableParams extends PreparedParams
{
    private static String footprint = "$Revision:   1.0.0.0  $";

    public CallableParams()
    {
    }

    public CallableParams(ParameterList parameterList, java.sql.CallableStatement statement)
    {
        init(parameterList, statement);
    }

    public void init(ParameterList parameterList, java.sql.CallableStatement statement)
    {
        super.init(parameterList, statement);
    }

    /**
     * Called from StatementHolder.init during construction. Without this override the proxy would
     * implement only PreparedStatement, and a cast to CallableStatement would fail.
     */
    protected Class<?> face()
    {
        return java.sql.CallableStatement.class;
    }
}
