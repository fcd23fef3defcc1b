package com.dalretec.jdbc.mysqlbase;

import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;

/**
 * One statement on the driver's own connection: runs SQL text and hands on its results one by one,
 * a result set (rows, columns, metadata) or an update count.
 */
public abstract class StatementBase
{
    private static String footprint = "$Revision:   1.0.0.0  $";

    public DriverConnection connection;

    /** Runs the SQL text; true when the first result is a result set. */
    public abstract boolean execute(String sql) throws SQLException;

    /** Moves to the next result, closing the current one; true when it is a result set. */
    public abstract boolean nextResult() throws SQLException;

    /** The rows of the current result, or null when it is an update count. */
    public abstract AbstractResultSet getResults();

    public abstract BaseColumn[] getColumns();

    public abstract ObjectHolder getMetaData();

    /** The current update count; -1 when the current result is a result set or there are no more. */
    public abstract long getUpdateCount();

    public abstract long getLastInsertId();

    /** Called when the current result set is closed. */
    public abstract void closeResults();

    public abstract void close() throws SQLException;

    /** Rows a prepared query's cursor is read by at a time; 0: the driver decides. */
    public int fetchSize;
    /** The JDBC result set type and concurrency of the statement's result sets. */
    public int resultSetType = java.sql.ResultSet.TYPE_FORWARD_ONLY, concurrency = java.sql.ResultSet.CONCUR_READ_ONLY;
    /** Seconds a statement may run before it is canceled; 0 for no limit. */
    public int queryTimeout;

    /** The server's messages below error level for the statement's requests, chained; null for none. */
    public java.sql.SQLWarning warnings;

    /** Parameters registered as output parameters, by index from 0; null when there are none. */
    public boolean[] outParameters;

    /** The value of an output parameter (index from 1) after the statement ran; null for NULL. */
    public Object getOutValue(int index) throws SQLException
    {
        // The defaults here throw SQLFeatureNotSupportedException with state 0A000; a statement
        // that supports the feature overrides them.
        throw new SQLFeatureNotSupportedException("Output parameters are not supported by this connection.", "0A000");
    }

    /** Cancels the statement running on this one, from another thread. */
    public void cancel() throws SQLException
    {
        throw new SQLFeatureNotSupportedException("cancel", "0A000");
    }

    /** Prepares the SQL text on the server; gives the number of its parameters. */
    public int prepare(String sql) throws SQLException
    {
        throw new SQLFeatureNotSupportedException("Prepared statements are not supported by this connection.", "0A000");
    }

    /**
     * Runs the prepared statement with these parameter values (null for NULL) of these JDBC types;
     * true when the first result is a result set.
     */
    public boolean execute(Object[] values, int[] sqlTypes) throws SQLException
    {
        throw new SQLFeatureNotSupportedException("Prepared statements are not supported by this connection.", "0A000");
    }

    /** True when the statement sends the parameters marked in outParameters as output parameters. */
    public boolean takesOutParameters()
    {
        // False unless overridden, so outParameters is then not sent.
        return false;
    }

    /** The columns of the prepared statement's rows; null when it gives none. */
    public ObjectHolder getPreparedMetaData()
    {
        // Null unless overridden: no row columns are known before the statement runs.
        return null;
    }
}
