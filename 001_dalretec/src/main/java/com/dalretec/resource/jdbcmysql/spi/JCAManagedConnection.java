/*
 * Wraps one XAConnection. The constructor registers this object as that connection's listener, and
 * getConnection keeps the latest handle. XA connection events are turned into JCA ConnectionEvents
 * for the listeners the connection manager added. cleanup closes the handle with the cleaning flag
 * set so that this close is not reported. destroy marks the object destroyed, which makes isFor
 * false, and closes the XA connection. The local transaction and metadata work on the physical
 * connection, reached by casting the XA connection to PooledConnectionHolder.
 */
package com.dalretec.resource.jdbcmysql.spi;

import com.dalretec.jdbcx.mysqlbase.PooledConnectionHolder;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.resource.NotSupportedException;
import javax.resource.ResourceException;
import javax.resource.spi.ConnectionEvent;
import javax.resource.spi.ConnectionEventListener;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.LocalTransaction;
import javax.resource.spi.ManagedConnection;
import javax.resource.spi.ManagedConnectionMetaData;
import javax.security.auth.Subject;
import javax.sql.XAConnection;
import javax.transaction.xa.XAResource;

/**
 * The managed connection: one XA connection of the factory's data source, opened for one user.
 * Its connection handles are the XA connection's; when the application closes one, or an error
 * breaks the connection, the application server's listeners are told. It is also its own local
 * transaction and metadata.
 */
public class JCAManagedConnection implements ManagedConnection, LocalTransaction, ManagedConnectionMetaData,
        javax.sql.ConnectionEventListener {
    private static String footprint = "$Revision: #1 $";

    final JCAManagedConnectionFactoryCommon factory;
    final String user;
    final String password;
    private final XAConnection xaConnection;
    /**
     * Guarded by this object's monitor. Events are sent to a copy, so a listener may remove itself
     * or destroy this connection while being told.
     */
    private final List<ConnectionEventListener> listeners = new ArrayList<ConnectionEventListener>();
    /**
     * Only the latest handle is kept; a second getConnection replaces the reference.
     */
    private Connection handle;
    /** Set while cleanup closes the handle, which the application server is not told of. */
    private boolean cleaning;
    /**
     * Set before the XA connection is closed, so isFor answers false even when the close fails.
     */
    private boolean destroyed;
    private PrintWriter logWriter;

    public JCAManagedConnection(JCAManagedConnectionFactoryCommon factory, XAConnection xaConnection, String user, String password) {
        this.factory = factory;
        this.xaConnection = xaConnection;
        this.user = user;
        this.password = password;
        // Registered at construction so the close or error of the very first handle is already
        // seen.
        xaConnection.addConnectionEventListener(this);
    }

    /** Opened for this user and password, and still open. */
    boolean isFor(String user, String password) {
        return !destroyed && JCAUtil.isEqual(this.user, user) && JCAUtil.isEqual(this.password, password);
    }

    public Object getConnection(Subject subject, ConnectionRequestInfo info) throws ResourceException {
        try {
            // Subject and request info are not used: the user was fixed when the XA connection was
            // opened.
            handle = xaConnection.getConnection();
            return handle;
        } catch(SQLException e) {
            throw factory.getExceptions().createException(e);
        }
    }

    public void destroy() throws ResourceException {
        destroyed = true;
        try {
            xaConnection.close();
        } catch(SQLException e) {
            // The vendor error code of the SQLException becomes the ResourceException's error
            // code.
            throw factory.getExceptions().createException(e);
        }
    }

    /** Takes the handle away, so the managed connection can be given to another application. */
    public void cleanup() throws ResourceException {
        // Without a handle there is nothing to take away, so repeated cleanup calls do nothing.
        if(handle == null) return;
        cleaning = true;
        try {
            // While cleaning is set, connectionClosed returns early, so a close the server itself
            // asked for is not reported back to it.
            handle.close();
        } catch(SQLException e) {
            throw factory.getExceptions().createException(e);
        } finally {
            cleaning = false;
            // Cleared in finally, so the handle is forgotten even when closing it fails.
            handle = null;
        }
    }

    public void associateConnection(Object connection) throws ResourceException {
        throw new NotSupportedException("A connection handle stays with the managed connection that made it.");
    }

    public synchronized void addConnectionEventListener(ConnectionEventListener listener) {
        listeners.add(listener);
    }

    public synchronized void removeConnectionEventListener(ConnectionEventListener listener) {
        listeners.remove(listener);
    }

    public XAResource getXAResource() throws ResourceException {
        try {
            return xaConnection.getXAResource();
        } catch(SQLException e) {
            throw factory.getExceptions().createException(e);
        }
    }

    public LocalTransaction getLocalTransaction() {
        return this;
    }

    public ManagedConnectionMetaData getMetaData() {
        return this;
    }

    public void setLogWriter(PrintWriter out) {
        logWriter = out;
    }

    public PrintWriter getLogWriter() {
        return logWriter;
    }

    /*
     * =============================================================
     * The local transaction, on the physical connection
     * =============================================================
     */
    public void begin() throws ResourceException {
        try {
            // commit and rollback set auto-commit back to true afterwards, so the connection is in
            // auto-commit mode again after every local transaction.
            physical().setAutoCommit(false);
        } catch(SQLException e) {
            throw factory.getExceptions().createException(e);
        }
    }

    public void commit() throws ResourceException {
        try {
            physical().commit();
            physical().setAutoCommit(true);
        } catch(SQLException e) {
            throw factory.getExceptions().createException(e);
        }
    }

    public void rollback() throws ResourceException {
        try {
            physical().rollback();
            physical().setAutoCommit(true);
        } catch(SQLException e) {
            throw factory.getExceptions().createException(e);
        }
    }

    private Connection physical() {
        // Throws ClassCastException if the data source's XA connection is not a
        // PooledConnectionHolder.
        return ((PooledConnectionHolder)xaConnection).connection;
    }

    /*
     * =============================================================
     * The metadata
     * =============================================================
     */
    public String getEISProductName() throws ResourceException {
        try {
            return physical().getMetaData().getDatabaseProductName();
        } catch(SQLException e) {
            throw factory.getExceptions().createException(e);
        }
    }

    public String getEISProductVersion() throws ResourceException {
        try {
            return physical().getMetaData().getDatabaseProductVersion();
        } catch(SQLException e) {
            throw factory.getExceptions().createException(e);
        }
    }

    /** No limit of the adapter's own. */
    public int getMaxConnections() {
        return 0;
    }

    public String getUserName() {
        return user;
    }

    /*
     * =============================================================
     * Events of the XA connection, passed on to the application server
     * =============================================================
     */
    public void connectionClosed(javax.sql.ConnectionEvent event) {
        if(cleaning) return;
        ConnectionEvent closed = new ConnectionEvent(this, ConnectionEvent.CONNECTION_CLOSED);
        // The handle is put on the event so listeners know which one was closed. It is then
        // cleared so a later cleanup does not close it a second time.
        closed.setConnectionHandle(handle);
        handle = null;
        for(ConnectionEventListener listener : listeners()) listener.connectionClosed(closed);
    }

    public void connectionErrorOccurred(javax.sql.ConnectionEvent event) {
        // The handle is kept here. Listeners decide what happens next; JCAConnectionManager, for
        // instance, destroys the managed connection.
        ConnectionEvent error = new ConnectionEvent(this, ConnectionEvent.CONNECTION_ERROR_OCCURRED, event.getSQLException());
        error.setConnectionHandle(handle);
        for(ConnectionEventListener listener : listeners()) listener.connectionErrorOccurred(error);
    }

    private synchronized List<ConnectionEventListener> listeners() {
        return new ArrayList<ConnectionEventListener>(listeners);
    }
}
