package com.dalretec.jdbcx.mysqlbase;

import com.dalretec.jdbc.mysqlbase.DriverUtil;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.sql.ResultSet;

/**
 * A statement handed out by a pooled connection's handle: gives the handle as its connection,
 * works only while the handle is open, and hands its result sets out wrapped (ResultRow).
 */
public class StatementHolder implements InvocationHandler
{
    private static String footprint = "$Revision:   1.0.0.0  $";

    public ParameterList parameterList;
    public java.sql.Statement statement;
    /** The statement the application is given. */
    public java.sql.Statement proxy;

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
        // face() is called from init, so an override must not rely on fields of its own subclass.
        proxy = (java.sql.Statement) ParameterList.wrap(face(), this);
    }

    /** The interface the application sees. */
    protected Class<?> face()
    {
        return java.sql.Statement.class;
    }

    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
    {
        String name = method.getName();
        if (method.getDeclaringClass() == Object.class)
            return ParameterList.objectMethod(proxy, method, args);
        if (name.equals("getConnection"))
            return parameterList.handle;
        // Removed from the handle's list first, so closing the handle later does not close this
        // statement a second time. close is still passed on even when the handle is closed.
        if (name.equals("close"))
            parameterList.statements.remove(this);
        else if (!name.equals("isClosed"))
            parameterList.checkOpen();
        Object result = parameterList.call(statement, method, args);
        if (result instanceof ResultSet)
            return DriverUtil.classCreator.createResultSetRow(this, (ResultSet) result, parameterList).proxy;
        return result;
    }
}
