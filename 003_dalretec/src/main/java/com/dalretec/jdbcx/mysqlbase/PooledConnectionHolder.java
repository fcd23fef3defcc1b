package com.dalretec.jdbcx.mysqlbase;

import com.dalretec.jdbc.mysqlbase.BaseConnection;
import com.dalretec.jdbc.mysqlbase.DriverUtil;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.StatementEventListener;

/**
 * A pooled connection: the physical connection that its handles are made over. One handle is out
 * at a time (a new one closes the one before); closing a handle tells the listeners, which may give
 * the pooled connection out again, and an error that broke the connection tells them too.
 */
public class PooledConnectionHolder implements javax.sql.PooledConnection
{
    private static String footprint = "$Revision:   1.0.0.0  $";

    public BaseConnection connection;
    /** The handle that is out, if any. */
    private ParameterList current;
    private final List<ConnectionEventListener> listeners = new ArrayList<ConnectionEventListener>();
    private final List<StatementEventListener> statementListeners = new ArrayList<StatementEventListener>();

    public PooledConnectionHolder()
    {
    }

    public PooledConnectionHolder(BaseConnection connection)
    {
        init(connection);
    }

    public void init(BaseConnection connection)
    {
        this.connection = connection;
    }

    public synchronized java.sql.Connection getConnection() throws SQLException
    {
        if (connection.isClosed())
            throw connection.getExceptions().createException(6166, "08003");
        // The old handle and its statements are closed without telling the listeners. If that
        // close throws, the exception is passed on and no new handle is made.
        if (current != null)
            current.invalidate();
        current = DriverUtil.classCreator.createParameters(this, connection.getExceptions());
        return current.handle;
    }

    public synchronized void close() throws SQLException
    {
        // The handle is only marked closed; its statements are not closed one by one, and the
        // listeners are not told.
        if (current != null)
            current.closed = true;
        current = null;
        connection.close();
    }

    /** A handle was closed by the application. */
    void handleClosed(ParameterList handle)
    {
        // current is cleared only if it is still this handle.
        synchronized (this)
        {
            if (handle == current)
                current = null;
        }
        ConnectionEvent event = new ConnectionEvent(this);
        // Listeners are called outside the lock, on a copy, so they can add or remove listeners or
        // take a new handle while they run.
        for (ConnectionEventListener listener : listeners())
            listener.connectionClosed(event);
    }

    /** Told only of errors after which the connection cannot go on: closed, or SQLState class 08. */
    void errorOccurred(SQLException e) throws SQLException
    {
        String state = e.getSQLState();
        // A null SQLState counts as not class 08, so such an error is reported only if the
        // connection has also closed.
        if (!connection.isClosed() && (state == null || !state.startsWith("08")))
            return;
        ConnectionEvent event = new ConnectionEvent(this, e);
        for (ConnectionEventListener listener : listeners())
            listener.connectionErrorOccurred(event);
    }

    private synchronized List<ConnectionEventListener> listeners()
    {
        return new ArrayList<ConnectionEventListener>(listeners);
    }

    public synchronized void addConnectionEventListener(ConnectionEventListener listener)
    {
        listeners.add(listener);
    }

    public synchronized void removeConnectionEventListener(ConnectionEventListener listener)
    {
        listeners.remove(listener);
    }

    /** Statements are not pooled here, so these listeners are kept but never called. */
    public synchronized void addStatementEventListener(StatementEventListener listener)
    {
        statementListeners.add(listener);
    }

    public synchronized void removeStatementEventListener(StatementEventListener listener)
    {
        statementListeners.remove(listener);
    }
}
