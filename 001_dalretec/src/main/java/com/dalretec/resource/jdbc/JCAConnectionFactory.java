/*
 * Declares an abstract JDBC connection factory that is at once a DataSource, Serializable and a
 * JCA Referenceable, so it can be bound in JNDI and hand out connections to applications. Every
 * method is abstract, so concrete subclasses supply connection creation, logging, login timeout
 * and the JNDI reference.
 */
package com.dalretec.resource.jdbc;

import java.io.PrintWriter;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.SQLException;

import javax.naming.NamingException;
import javax.naming.Reference;
import javax.resource.Referenceable;
import javax.sql.DataSource;

public abstract class JCAConnectionFactory implements DataSource, Serializable, Referenceable {

    /*
     * ===============================================================
     * Constants
     * ===============================================================
     */
    static String footprint = "$Revision: #1 $";

    /*
     * ===============================================================
     * Public Methods
     * ===============================================================
     */
    public abstract Connection getConnection() throws SQLException;

    public abstract Connection getConnection(String user, String password) throws SQLException;

    public abstract PrintWriter getLogWriter()throws SQLException;

    /**
     * Under the DataSource contract the timeout is in seconds, and zero means the system default
     * or no timeout.
     */
    public abstract int getLoginTimeout() throws SQLException;

    public abstract void setLogWriter(PrintWriter out)throws SQLException;

    public abstract void setLoginTimeout(int seconds) throws SQLException;

    /**
     * setReference comes from javax.resource.Referenceable and getReference from
     * javax.naming.Referenceable, which it extends; the reference is set before the factory is
     * bound in JNDI so a later lookup can rebuild it.
     */
    public abstract void setReference(Reference reference);

    public abstract Reference getReference() throws NamingException;
}
