/*
 * Hands out JDBC connections through the connection manager given at construction. Both
 * getConnection forms go through allocate, which passes the factory and an optional request info
 * to allocateConnection. A ResourceException from that call is turned into an SQLException by the
 * factory's exceptions. The log writer and login timeout are read and written on the factory, so
 * every data source of one factory shares them, while the JNDI reference is only stored here.
 */
package com.dalretec.resource.jdbcmysql;

import com.dalretec.resource.jdbc.JCAConnectionFactory;
import com.dalretec.resource.jdbcmysql.spi.JCAConnectionRequestInfo;
import com.dalretec.resource.jdbcmysql.spi.JCAManagedConnectionFactoryCommon;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.logging.Logger;

import javax.naming.Reference;
import javax.resource.ResourceException;
import javax.resource.spi.ConnectionManager;

/**
 * The data source the application gets from the resource adapter: each connection is asked of the
 * connection manager, which takes it from a managed connection of the factory.
 */
public class JCADataSource extends JCAConnectionFactory {
    private static String footprint = "$Revision: #1 $";

    private final JCAManagedConnectionFactoryCommon factory;
    private final ConnectionManager connectionManager;
    private Reference reference;

    public JCADataSource(JCAManagedConnectionFactoryCommon factory, ConnectionManager connectionManager) {
        this.factory = factory;
        this.connectionManager = connectionManager;
    }

    public Connection getConnection() throws SQLException {
        // With no request info, the factory's credentials() uses a PasswordCredential from the
        // container's subject. Without one, it uses the data source's own user and password, which
        // is always the case under JCAConnectionManager, whose subject is null.
        return allocate(null);
    }

    public Connection getConnection(String user, String password) throws SQLException {
        // A container PasswordCredential for this factory still takes precedence over the user and
        // password given here.
        return allocate(new JCAConnectionRequestInfo(user, password));
    }

    private Connection allocate(JCAConnectionRequestInfo info) throws SQLException {
        try {
            return (Connection)connectionManager.allocateConnection(factory, info);
        } catch(ResourceException e) {
            // When the ResourceException wraps an SQLException, as createException makes it do,
            // that SQLException itself is thrown, keeping the driver's SQLState and code;
            // otherwise the SQLState is 08001.
            throw factory.getExceptions().createSQLException(e);
        }
    }

    public PrintWriter getLogWriter() throws SQLException {
        return factory.getLogger().getLogWriter();
    }

    public void setLogWriter(PrintWriter out) throws SQLException {
        factory.getLogger().setLogWriter(out);
    }

    public int getLoginTimeout() throws SQLException {
        // The factory boxes a primitive int, so the value is never null.
        return factory.getLoginTimeout().intValue();
    }

    public void setLoginTimeout(int seconds) throws SQLException {
        // Login timeout is part of the factory's equals and hashCode, so changing it here changes
        // which managed connections matchManagedConnections accepts.
        factory.setLoginTimeout(Integer.valueOf(seconds));
    }

    public void setReference(Reference reference) {
        this.reference = reference;
    }

    public Reference getReference() {
        return reference;
    }

    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        // SQLState 0A000 is the standard class for a feature that is not supported.
        throw new SQLFeatureNotSupportedException("getParentLogger", "0A000");
    }

    public boolean isWrapperFor(Class<?> iface) {
        return iface.isInstance(this);
    }

    public <T> T unwrap(Class<T> iface) throws SQLException {
        // SQLState HY000 is the general error.
        if(!iface.isInstance(this)) throw new SQLException(getClass().getName() + " is not a " + iface.getName() + ".", "HY000");
        return iface.cast(this);
    }
}
