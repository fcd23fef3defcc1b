/*
 * Wraps the DatabaseMetaData of a handle's physical connection in a proxy whose calls come to
 * invoke. invoke answers getConnection with the handle itself and refuses other work once the
 * handle or its connection is closed. It runs each call through the handle, so connection-breaking
 * SQLExceptions reach the pooled connection's listeners, and it wraps any ResultSet that comes
 * back.
 */
package com.dalretec.jdbcx.mysqlbase;

import com.dalretec.jdbc.mysqlbase.DriverUtil;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.sql.ResultSet;

/**
 * Database metadata handed out by a pooled connection's handle: gives the handle as its connection
 * and hands its result sets out wrapped.
 */
public class MetaDataHelper implements InvocationHandler
{
    private static String footprint = "$Revision:   1.0.0.0  $";

    public java.sql.DatabaseMetaData metaData;
    public ParameterList parameterList;
    /** The metadata the application is given. */
    public java.sql.DatabaseMetaData proxy;

    public MetaDataHelper()
    {
    }

    public MetaDataHelper(java.sql.DatabaseMetaData metaData, ParameterList parameterList)
    {
        init(metaData, parameterList);
    }

    public void init(java.sql.DatabaseMetaData metaData, ParameterList parameterList)
    {
        this.metaData = metaData;
        this.parameterList = parameterList;
        proxy = (java.sql.DatabaseMetaData) ParameterList.wrap(java.sql.DatabaseMetaData.class, this);
    }

    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
    {
        // equals, hashCode and toString are answered from the proxy itself, so they work even
        // after the handle is closed.
        if (method.getDeclaringClass() == Object.class)
            return ParameterList.objectMethod(proxy, method, args);
        // Answered before checkOpen, so a closed handle still gives itself back here.
        if (method.getName().equals("getConnection"))
            return parameterList.handle;
        parameterList.checkOpen();
        Object result = parameterList.call(metaData, method, args);
        if (result instanceof ResultSet)
            return DriverUtil.classCreator.createResultSetRow((ResultSet) result, parameterList).proxy;
        return result;
    }
}
