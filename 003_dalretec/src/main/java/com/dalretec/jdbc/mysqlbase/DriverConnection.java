package com.dalretec.jdbc.mysqlbase;

import com.dalretec.mysqlutil.LocalizedException;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Properties;

/**
 * The driver's own connection to its server, behind the JDBC connection (BaseConnection). A driver
 * names its subclass <Name>ImplConnection; DriverUtil loads it by that name.
 */
public abstract class DriverConnection
{
    private static String footprint = "$Revision:   1.0.0.0  $";

    /** The JDBC connection this one works for; its classes run their own queries through it. */
    public java.sql.Connection sqlConnection;
    public MessageHolder exceptions;
    /**
     * Default identifier quote; a driver whose server quotes names otherwise sets its own.
     */
    public String identifierQuote = "\"";
    /** The server's version as one number: 5.6.4 is 50604, 10.11.2 is 101102. */
    public int serverVersion;
    public String serverVersionText;
    public boolean ignoreFractionalSeconds;
    /** The server's messages below error level (login and connection), chained; null for none. */
    public java.sql.SQLWarning warnings;

    /** Connects and logs in with the connection properties (ServerName, PortNumber, User, ...). */
    public abstract void open(Properties properties) throws SQLException;

    public abstract StatementBase createStatement() throws SQLException;

    public abstract BaseEscapeTranslator getEscapeTranslator();

    public abstract void close() throws SQLException;

    public abstract boolean isClosed();

    /** True when a statement gives its first result only. */
    public abstract boolean ignoresMoreResults();

    public abstract String getDatabaseProductName();

    /** Ends the transaction by the driver's own call; false leaves it to SQL text (COMMIT, ROLLBACK). */
    public boolean endTransaction(boolean commit) throws SQLException
    {
        return false;
    }

    /** Sets autocommit by the driver's own means; false leaves it to SQL text. */
    public boolean setAutoCommit(boolean on) throws SQLException
    {
        return false;
    }

    /**
     * The rows of a DatabaseMetaData catalog call (1 getTables, 2 getColumns, 5 getProcedures,
     * 6 getProcedureColumns, 7 getBestRowIdentifier, 13 getIndexInfo, 15 getSchemas,
     * 16 getPrimaryKeys, 18 getVersionColumns) with its arguments; null where the driver has no catalog query of its own.
     */
    public java.sql.ResultSet getCatalogRows(int function, Object... arguments) throws SQLException
    {
        return null;
    }

    /**
     * A value of a named type of the server (Connection.createStruct, or createArrayOf when
     * collection is set); null when the driver has none.
     */
    public Object createTypedValue(String typeName, Object[] values, boolean collection) throws SQLException
    {
        return null;
    }

    /** The driver's own bulk load (a faster path than INSERT statements); null when it has none. */
    public DriverBulkLoad createBulkLoad() throws SQLException
    {
        return null;
    }

    /** True for the result set types and concurrencies the driver's statements can give. */
    public boolean supportsResultSetType(int type, int concurrency)
    {
        // By default, only forward-only, read-only results are supported. A driver that can scroll
        // or update overrides this.
        return type == java.sql.ResultSet.TYPE_FORWARD_ONLY && concurrency == java.sql.ResultSet.CONCUR_READ_ONLY;
    }

    /** The statement that turns auto-commit on or off, in the server's SQL; MySQL's unless overridden. */
    public String getAutoCommitSql(boolean on)
    {
        return on ? "SET autocommit=1" : "SET autocommit=0";
    }

    /** The current catalog (Connection.getCatalog), in the server's SQL; MySQL's database unless overridden. */
    public String getCatalog() throws SQLException
    {
        // The query runs through sqlConnection, so open must have set that field first.
        return getCatalog("SELECT DATABASE()");
    }

    /** The one value of a query that names the current catalog. */
    protected String getCatalog(String sql) throws SQLException
    {
        // The statement is closed in finally, whether the query returns or throws; closing a JDBC
        // statement also closes its result set.
        java.sql.Statement s = sqlConnection.createStatement();
        try
        {
            java.sql.ResultSet rs = s.executeQuery(sql);
            // Only the first column of the first row is read; a query that gives no row yields
            // null.
            return rs.next() ? rs.getString(1) : null;
        }
        finally
        {
            s.close();
        }
    }

    /**
     * Passes an SQLException through unchanged. Any other exception needs exceptions to be set,
     * since it is wrapped through that holder: an IOException by wrap, anything else by
     * createException.
     */
    public SQLException toSQLException(Exception e)
    {
        if (e instanceof SQLException)
            return (SQLException) e;
        if (e instanceof IOException)
            return exceptions.wrap((IOException) e);
        return exceptions.createException(e);
    }
}
