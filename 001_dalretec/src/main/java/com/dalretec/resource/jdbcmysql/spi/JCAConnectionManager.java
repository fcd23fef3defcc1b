package com.dalretec.resource.jdbcmysql.spi;

import java.io.Serializable;

import javax.resource.ResourceException;
import javax.resource.spi.ConnectionEvent;
import javax.resource.spi.ConnectionEventListener;
import javax.resource.spi.ConnectionManager;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.ManagedConnection;
import javax.resource.spi.ManagedConnectionFactory;

/**
 * The connection manager used outside an application server: no pool, a managed connection for
 * each request, destroyed when the application closes its connection.
 */
public class JCAConnectionManager implements ConnectionManager, ConnectionEventListener, Serializable {
    private static String footprint = "$Revision: #1 $";

    /**
     * This manager passes no subject, so credentials come from the request info or the data
     * source; every call opens a new XA connection.
     */
    public Object allocateConnection(ManagedConnectionFactory factory, ConnectionRequestInfo info) throws ResourceException {
        ManagedConnection managedConnection = factory.createManagedConnection(null, info);
        // Registered so the close of the handle comes back here and destroys the managed
        // connection.
        managedConnection.addConnectionEventListener(this);
        return managedConnection.getConnection(null, info);
    }

    public void connectionClosed(ConnectionEvent event) {
        try {
            ((ManagedConnection)event.getSource()).destroy();
        } catch(ResourceException e) {
            // The connection is given up either way.
        }
    }

    /**
     * An error ends the managed connection just as a close does.
     */
    public void connectionErrorOccurred(ConnectionEvent event) {
        connectionClosed(event);
    }

    /**
     * Without a pool, transaction events need no bookkeeping.
     */
    public void localTransactionStarted(ConnectionEvent event) {
    }

    public void localTransactionCommitted(ConnectionEvent event) {
    }

    public void localTransactionRolledback(ConnectionEvent event) {
    }
}
