/*
 * Wraps a PreparedStatement made through a handle. StatementHolder.init calls face while it builds
 * the proxy, so the application's statement implements PreparedStatement. CallableParams extends
 * this class and overrides face again.
 */
package com.dalretec.jdbcx.mysqlbase;


/**
 * A prepared statement handed out by a pooled connection's handle.
 */
public class PreparedParams extends StatementHolder
{
    private static String footprint = "$Revision:   1.0.0.0  $";

    public PreparedParams()
    {
    }

    public PreparedParams(ParameterList parameterList, java.sql.PreparedStatement statement)
    {
        init(parameterList, statement);
    }

    public void init(ParameterList parameterList, java.sql.PreparedStatement statement)
    {
        super.init(parameterList, statement);
    }

    protected Class<?> face()
    {
        return java.sql.PreparedStatement.class;
    }
}
