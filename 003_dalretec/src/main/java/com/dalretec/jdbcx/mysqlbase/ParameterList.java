package com.dalretec.jdbcx.mysqlbase;

import com.dalretec.jdbc.mysqlbase.DriverUtil;
import com.dalretec.jdbc.mysqlbase.MessageHolder;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * One handle of a pooled connection: the java.sql.Connection that the application holds (handle)
 * runs on the pooled connection's physical connection until it is closed; closing it tells the
 * pooled connection, not the server. The statements and metadata it hands out carry it along.
 */
public class ParameterList implements InvocationHandler
{
    private static String footprint = "$Revision:   1.0.0.0  $";

    public PooledConnectionHolder pooledConnection;
    public MessageHolder messageHolder;
    /** The connection the application is given; its calls come to invoke. */
    public Connection handle;
    /** Set when the handle is closed, by the application or by a newer handle. */
    public boolean closed;
    /** The statements made through the handle and not closed yet; closing the handle closes them. */
    java.util.List<StatementHolder> statements = new java.util.ArrayList<StatementHolder>();

    public ParameterList()
    {
    }

    public ParameterList(PooledConnectionHolder pooledConnection, MessageHolder messageHolder)
    {
        init(pooledConnection, messageHolder);
    }

    public void init(PooledConnectionHolder pooledConnection, MessageHolder messageHolder)
    {
        this.pooledConnection = pooledConnection;
        this.messageHolder = messageHolder;
        // Each handle is a new proxy, so a handle from an earlier getConnection stays closed even
        // though the physical connection is the same.
        handle = (Connection) wrap(Connection.class, this);
    }

    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
    {
        String name = method.getName();
        if (method.getDeclaringClass() == Object.class)
            return objectMethod(proxy, method, args);
        if (name.equals("close"))
        {
            // Closing twice does nothing the second time, and the listeners are told only once.
            if (!closed)
            {
                try
                {
                    invalidate();
                }
                finally
                {
                    // In finally, so the pooled connection learns of the close even when closing a
                    // statement failed; that failure is still thrown afterwards.
                    pooledConnection.handleClosed(this);
                }
            }
            return null;
        }
        // isClosed and isValid answer on a closed handle instead of throwing, as JDBC expects of
        // them.
        if (name.equals("isClosed"))
            return closed;
        if (name.equals("isValid") && closed)
            return false;
        checkOpen();
        Object result = call(pooledConnection.connection, method, args);
        // What the handle makes is handed out wrapped, so that it gives back this handle as its
        // connection and stops working when the handle is closed.
        StatementHolder statement = null;
        // CallableStatement extends PreparedStatement, which extends Statement, so the narrowest
        // type must be tested first. Reordering would wrap a callable statement as a plain one,
        // and the application could no longer cast it.
        if (result instanceof CallableStatement)
            statement = DriverUtil.classCreator.createCallableStatement(this, (CallableStatement) result);
        else if (result instanceof PreparedStatement)
            statement = DriverUtil.classCreator.createPreparedStatement(this, (PreparedStatement) result);
        else if (result instanceof Statement)
            statement = DriverUtil.classCreator.createStatementHolder(this, (Statement) result);
        if (statement != null)
        {
            statements.add(statement);
            return statement.proxy;
        }
        if (result instanceof DatabaseMetaData)
            return DriverUtil.classCreator.createDbMetaData((DatabaseMetaData) result, this).proxy;
        return result;
    }

    /** Closes the handle and the statements made through it, telling no one. */
    void invalidate() throws SQLException
    {
        // Set first, so the handle refuses work even if a statement below fails to close.
        closed = true;
        SQLException failure = null;
        for (StatementHolder statement : new java.util.ArrayList<StatementHolder>(statements))
        {
            try
            {
                // Closes the physical statement directly, not through its proxy, so
                // StatementHolder.invoke does not run and the list is not changed by it. Every
                // statement is tried, and the first failure is thrown once all have been.
                statement.statement.close();
            }
            catch (SQLException e)
            {
                if (failure == null)
                    failure = e;
            }
        }
        statements.clear();
        if (failure != null)
            throw failure;
    }

    /** A closed handle, or a pooled connection closed under it, refuses work. */
    public void checkOpen() throws SQLException
    {
        if (closed || pooledConnection.connection.isClosed())
            throw messageHolder.createException(6166, "08003");
    }

    /**
     * Runs a call on the object behind a wrapper; an SQLException is passed on as it is and first
     * told to the pooled connection's listeners when it broke the connection.
     */
    Object call(Object target, Method method, Object[] args) throws Throwable
    {
        try
        {
            // Reflection wraps what the target throws; the cause is thrown in its place, so the
            // application sees the driver's own exception.
            return method.invoke(target, args);
        }
        catch (InvocationTargetException e)
        {
            Throwable cause = e.getCause();
            if (cause instanceof SQLException)
                pooledConnection.errorOccurred((SQLException) cause);
            throw cause;
        }
    }

    static Object wrap(Class<?> face, InvocationHandler handler)
    {
        // The proxy implements only the one interface given, so it can be cast to that interface
        // and nothing more.
        return Proxy.newProxyInstance(ParameterList.class.getClassLoader(), new Class<?>[] {face}, handler);
    }

    /** equals, hashCode and toString of a wrapper are those of the wrapper itself. */
    static Object objectMethod(Object proxy, Method method, Object[] args)
    {
        // Identity comparison: two wrappers around the same statement are not equal, and hashCode
        // agrees with this.
        if (method.getName().equals("equals"))
            return proxy == args[0];
        if (method.getName().equals("hashCode"))
            return System.identityHashCode(proxy);
        // For example "java.sql.Connection@" followed by the identity hash in hex.
        return proxy.getClass().getInterfaces()[0].getName() + "@" + Integer.toHexString(System.identityHashCode(proxy));
    }
}
