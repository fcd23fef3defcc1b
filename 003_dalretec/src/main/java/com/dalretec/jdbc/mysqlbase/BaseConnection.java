/*
 * Implements java.sql.Connection by passing most work to implConnection, the driver's own
 * connection, and in most calls first checking that it is still open. When the driver connection
 * declines to switch auto-commit or end a transaction itself, the connection falls back to SQL
 * text run through a statement from implConnection. Statements and clobs are built here; blobs,
 * metadata and translation queries come from DriverUtil.classCreator. implConnection must be set
 * and open must run before anything else, since open installs the shared error factory and the
 * back-reference the driver connection holds.
 */
package com.dalretec.jdbc.mysqlbase;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.Map;
import java.util.concurrent.Executor;

/**
 * The driver's connection. Holds the error factory that the classes working for it raise through.
 * As the JDBC connection it passes the work on to the driver's own connection (implConnection).
 */
public class BaseConnection extends WrapperSupport implements java.sql.Connection, com.dalretec.jdbc.base.BaseConnectionInternal
{
    private static String footprint = "$Revision:   1.0.0.0  $";
    /**
     * Error factory shared with implConnection; null until open builds it from url.
     */
    public MessageHolder exceptions;
    public DriverConnection implConnection;
    /** Connection properties as given at connect time. */
    public java.util.Properties properties = new java.util.Properties();
    /** How a {t} escape gets its date part: 0 or 2 today's date, 1 1970-01-01. */
    public int timeEscapeMode;

    public java.util.Properties getProperties()
    {
        return properties;
    }

    public int getTimeEscapeMode()
    {
        return timeEscapeMode;
    }

    public MessageHolder getExceptions()
    {
        return exceptions;
    }

    /** The driver's name (DriverUtil sets it); "jdbc:" URLs are in properties. */
    public String url;
    /** 0: the class creators build the primary classes; other values the Alt ones. */
    public int kind;
    /**
     * Local records of the JDBC settings: autoCommit changes only after the switch succeeded,
     * readOnly whenever setReadOnly is called.
     */
    private boolean autoCommit = true, readOnly;
    /**
     * Starts as REPEATABLE READ without asking the server; getTransactionIsolation reports this
     * field, not the server's setting.
     */
    private int isolation = TRANSACTION_REPEATABLE_READ;

    /** Opens the driver's own connection with the connection properties. */
    public void open(java.util.Properties props) throws SQLException
    {
        // The error factory and back-reference are set on implConnection before opening it, so
        // both are already in place while implConnection.open runs.
        properties = props;
        exceptions = DriverUtil.classCreator.createMessages(url);
        implConnection.exceptions = exceptions;
        implConnection.sqlConnection = this;
        implConnection.open(props);
    }

    void checkOpen() throws SQLException
    {
        // SQLState 08003 is the standard state for a connection that does not exist.
        if (implConnection.isClosed())
            throw exceptions.createException(6166, "08003");
    }

    /** Runs SQL text of the driver's own, with no result set. */
    private void run(String sql) throws SQLException
    {
        checkOpen();
        // Uses a statement of the driver connection, not a DriverStatement, so no result set type
        // check applies.
        StatementBase s = implConnection.createStatement();
        s.execute(sql);
        s.close();
    }

    public Statement createStatement() throws SQLException
    {
        return createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
    }

    public Statement createStatement(int type, int concurrency) throws SQLException
    {
        checkOpen();
        checkResultSetType(type, concurrency);
        return new DriverStatement(this, type, concurrency);
    }

    private void checkResultSetType(int type, int concurrency) throws SQLException
    {
        // The driver connection decides which type and concurrency pairs it takes; for any other
        // pair no statement is created.
        if (!implConnection.supportsResultSetType(type, concurrency))
            throw new SQLFeatureNotSupportedException("Only forward-only, read-only result sets are supported.", "0A000");
    }

    public Statement createStatement(int type, int concurrency, int holdability) throws SQLException
    {
        // Holdability is dropped; getHoldability reports HOLD_CURSORS_OVER_COMMIT whatever was
        // asked.
        return createStatement(type, concurrency);
    }

    public String nativeSQL(String sql) throws SQLException
    {
        checkOpen();
        // Builds a query object of type 0 only to translate the text; nothing is run.
        return DriverUtil.classCreator.createQuery(this, sql, 0, ResultSet.TYPE_FORWARD_ONLY).translate(null);
    }

    public void setAutoCommit(boolean on) throws SQLException
    {
        // Returns before checking the connection when nothing changes, so a closed connection only
        // fails on a real switch.
        if (on == autoCommit)
            return;
        checkOpen();
        // False from the driver connection means it did not switch itself, so the SQL text it
        // supplies for the new mode is run instead.
        if (!implConnection.setAutoCommit(on))
            run(implConnection.getAutoCommitSql(on));
        // Recorded only after the switch succeeded; if run throws, the old value stays.
        autoCommit = on;
    }

    public boolean getAutoCommit() throws SQLException { return autoCommit; }

    /**
     * As with auto-commit, plain COMMIT or ROLLBACK is run only when endTransaction reports it did
     * not end the transaction itself.
     */
    public void commit() throws SQLException { checkOpen(); if (!implConnection.endTransaction(true)) run("COMMIT"); }

    public void rollback() throws SQLException { checkOpen(); if (!implConnection.endTransaction(false)) run("ROLLBACK"); }

    public void close() throws SQLException
    {
        // Tolerates a connection whose driver connection was never set; isClosed then reports
        // true.
        if (implConnection != null)
            implConnection.close();
    }

    public boolean isClosed() throws SQLException
    {
        return implConnection == null || implConnection.isClosed();
    }

    public boolean isValid(int timeout) throws SQLException
    {
        if (isClosed())
            return false;
        try
        {
            // Any SQLException from this round trip, including one raised by the open check in
            // run, makes the answer false.
            run("SELECT 1");
            return true;
        }
        catch (SQLException e)
        {
            return false;
        }
    }

    public DatabaseMetaData getMetaData() throws SQLException
    {
        checkOpen();
        return DriverUtil.classCreator.createMetaData(this, new MetaDataInfo(url, BaseDriver.MAJOR_VERSION, BaseDriver.MINOR_VERSION));
    }

    /**
     * Only records the flag; nothing is sent to the server.
     */
    public void setReadOnly(boolean on) throws SQLException { readOnly = on; }
    public boolean isReadOnly() throws SQLException { return readOnly; }

    /** A catalog is a MySQL database. */
    public void setCatalog(String catalog) throws SQLException
    {
        // Each quote character inside the name is doubled and the name wrapped in quotes; with a
        // backtick quote, a`b becomes USE `a``b`. A null catalog fails in replace with a
        // NullPointerException.
        String q = implConnection.identifierQuote;
        run("USE " + q + catalog.replace(q, q + q) + q);
    }

    /** Each server answers for its own catalog (DriverConnection.getCatalog). */
    public String getCatalog() throws SQLException
    {
        checkOpen();
        // Read from the driver connection each time, not kept from setCatalog.
        return implConnection.getCatalog();
    }

    public void setTransactionIsolation(int level) throws SQLException
    {
        String name;
        // Maps the four JDBC levels to MySQL's SET SESSION names; TRANSACTION_NONE and any other
        // value raise HY024.
        switch (level)
        {
            case TRANSACTION_READ_UNCOMMITTED: name = "READ UNCOMMITTED"; break;
            case TRANSACTION_READ_COMMITTED: name = "READ COMMITTED"; break;
            case TRANSACTION_REPEATABLE_READ: name = "REPEATABLE READ"; break;
            case TRANSACTION_SERIALIZABLE: name = "SERIALIZABLE"; break;
            default: throw new SQLException("Unknown isolation level " + level + ".", "HY024");
        }
        run("SET SESSION TRANSACTION ISOLATION LEVEL " + name);
        // Stored only after the server accepted the statement.
        isolation = level;
    }

    public int getTransactionIsolation() throws SQLException { return isolation; }
    /**
     * Read and cleared straight on the driver connection's warnings field, without an open check.
     */
    public SQLWarning getWarnings() throws SQLException { return implConnection.warnings; }
    public void clearWarnings() throws SQLException { implConnection.warnings = null; }
    /**
     * A new empty map on each call; setTypeMap keeps nothing, so custom type mappings never apply.
     */
    public Map<String, Class<?>> getTypeMap() throws SQLException { return new java.util.HashMap<String, Class<?>>(); }
    public void setTypeMap(Map<String, Class<?>> map) throws SQLException { }
    public void setHoldability(int holdability) throws SQLException { }
    public int getHoldability() throws SQLException { return ResultSet.HOLD_CURSORS_OVER_COMMIT; }
    public void setSchema(String schema) throws SQLException { }
    public String getSchema() throws SQLException { return null; }
    public int getNetworkTimeout() throws SQLException { return 0; }
    public void setNetworkTimeout(Executor executor, int ms) throws SQLException { }
    /**
     * Closes at once on the calling thread; the executor is not used.
     */
    public void abort(Executor executor) throws SQLException { close(); }
    public void setClientInfo(String name, String value) throws SQLClientInfoException { }
    public void setClientInfo(java.util.Properties props) throws SQLClientInfoException { }
    public String getClientInfo(String name) throws SQLException { return null; }
    public java.util.Properties getClientInfo() throws SQLException { return new java.util.Properties(); }

    /**
     * Shared builder for the 0A000 feature-not-supported errors below.
     */
    private static SQLException notYet(String what)
    {
        return new SQLFeatureNotSupportedException(what + " is not supported yet.", "0A000");
    }

    public PreparedStatement prepareStatement(String sql) throws SQLException
    {
        return prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
    }

    public PreparedStatement prepareStatement(String sql, int type, int concurrency) throws SQLException
    {
        checkOpen();
        checkResultSetType(type, concurrency);
        return new DriverPreparedStatement(this, sql, type, concurrency);
    }

    public PreparedStatement prepareStatement(String sql, int t, int c, int h) throws SQLException { return prepareStatement(sql, t, c); }
    /**
     * The generated-key flag and the column lists of these overloads are dropped; each yields a
     * plain forward-only, read-only prepared statement.
     */
    public PreparedStatement prepareStatement(String sql, int keys) throws SQLException { return prepareStatement(sql); }
    public PreparedStatement prepareStatement(String sql, int[] columns) throws SQLException { return prepareStatement(sql); }
    public PreparedStatement prepareStatement(String sql, String[] columns) throws SQLException { return prepareStatement(sql); }

    public CallableStatement prepareCall(String sql) throws SQLException
    {
        return prepareCall(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
    }

    public CallableStatement prepareCall(String sql, int type, int concurrency) throws SQLException
    {
        checkOpen();
        checkResultSetType(type, concurrency);
        return new DriverCallableStatement(this, sql, type, concurrency);
    }

    public CallableStatement prepareCall(String sql, int t, int c, int h) throws SQLException { return prepareCall(sql, t, c); }
    public Savepoint setSavepoint() throws SQLException { throw notYet("setSavepoint"); }
    public Savepoint setSavepoint(String name) throws SQLException { throw notYet("setSavepoint"); }
    public void rollback(Savepoint savepoint) throws SQLException { throw notYet("rollback(Savepoint)"); }
    public void releaseSavepoint(Savepoint savepoint) throws SQLException { throw notYet("releaseSavepoint"); }

    /** An empty blob held in memory, as the class creator builds a blob. */
    public Blob createBlob() throws SQLException
    {
        checkOpen();
        // Unlike clobs, the blob object comes from the class creator, wrapped around a BlobStream
        // over a GrowableBuffer built with 1024.
        return DriverUtil.classCreator.createBlob(new BlobStream(exceptions, new com.dalretec.mysqlutil.GrowableBuffer(1024)));
    }

    public Clob createClob() throws SQLException
    {
        checkOpen();
        // Starts from an empty string held by a ClobStream; createNClob does the same with
        // NClobImpl.
        return new ClobImpl(new ClobStream(exceptions, ""), this, exceptions);
    }

    public NClob createNClob() throws SQLException
    {
        checkOpen();
        return new NClobImpl(new ClobStream(exceptions, ""), this, exceptions);
    }

    /** This connection is itself the concrete one. */
    public java.sql.Connection getConnection() throws SQLException { return this; }

    /** A bulk load into a table of this connection (DDBulkLoadFactory.getInstance). */
    public com.dalretec.jdbc.extensions.DDBulkLoad getBulkLoad() throws SQLException
    {
        checkOpen();
        DriverBulkLoad load = implConnection.createBulkLoad();
        // The driver connection may supply its own bulk load; null falls back to the generic
        // DriverBulkLoad for this connection.
        return load != null ? load : new DriverBulkLoad(this);
    }

    public void setD2CClientTimeZone(String clientTimeZone) throws SQLException { throw notYet("setD2CClientTimeZone"); }
    public SQLXML createSQLXML() throws SQLException { throw notYet("createSQLXML"); }

    public Array createArrayOf(String typeName, Object[] elements) throws SQLException
    {
        checkOpen();
        // The boolean tells createTypedValue to build an array (true) or a struct (false); null
        // means the driver connection cannot build it, and the call is reported as not supported.
        Object array = implConnection.createTypedValue(typeName, elements, true);
        if (array == null)
            throw notYet("createArrayOf");
        return (Array) array;
    }

    public Struct createStruct(String typeName, Object[] attributes) throws SQLException
    {
        checkOpen();
        Object struct = implConnection.createTypedValue(typeName, attributes, false);
        if (struct == null)
            throw notYet("createStruct");
        return (Struct) struct;
    }
}
