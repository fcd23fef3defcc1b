package com.dalretec.jdbcx.mysqlbase;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.sql.SQLException;

/**
 * A result set handed out by a pooled connection's handle, with the statement it came from when there is one.
 */
public class ResultRow implements InvocationHandler
{
    private static String footprint = "$Revision:   1.0.0.0  $";

    public StatementHolder statementHolder;
    public java.sql.ResultSet resultSet;
    public ParameterList parameterList;
    /** The result set the application is given. */
    public java.sql.ResultSet proxy;

    public ResultRow()
    {
    }

    public ResultRow(StatementHolder statementHolder, java.sql.ResultSet resultSet, ParameterList parameterList) throws SQLException
    {
        init(statementHolder, resultSet, parameterList);
    }

    public void init(StatementHolder statementHolder, java.sql.ResultSet resultSet, ParameterList parameterList) throws SQLException
    {
        this.statementHolder = statementHolder;
        // The two-argument init leaves statementHolder as it is; the three-argument one sets it
        // first.
        init(resultSet, parameterList);
    }

    public ResultRow(java.sql.ResultSet resultSet, ParameterList parameterList) throws SQLException
    {
        init(resultSet, parameterList);
    }

    public void init(java.sql.ResultSet resultSet, ParameterList parameterList) throws SQLException
    {
        this.resultSet = resultSet;
        this.parameterList = parameterList;
        proxy = (java.sql.ResultSet) ParameterList.wrap(java.sql.ResultSet.class, this);
    }

    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
    {
        String name = method.getName();
        if (method.getDeclaringClass() == Object.class)
            return ParameterList.objectMethod(proxy, method, args);
        // A result set of the metadata has no statement of the handle's.
        if (name.equals("getStatement"))
            return statementHolder != null ? statementHolder.proxy : null;
        // close and isClosed still reach the result set after the handle is closed; every other
        // call is refused then.
        if (!name.equals("close") && !name.equals("isClosed"))
            parameterList.checkOpen();
        return parameterList.call(resultSet, method, args);
    }
}
