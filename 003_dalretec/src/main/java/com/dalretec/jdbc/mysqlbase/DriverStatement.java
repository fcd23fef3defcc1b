/*
 * Runs SQL text on one driver statement (impl), created in the constructor from the connection's
 * driver connection with the same result set type and concurrency. Each execution closes the
 * previous result, translates the text and runs it on impl. impl's boolean answer goes to
 * takeResult, which records either an update count or a result set built from impl's rows, columns
 * and metadata. getMoreResults reaches further results through the same takeResult. Text batches
 * are kept as a list and run as one executeUpdate per entry.
 */
package com.dalretec.jdbc.mysqlbase;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * The JDBC statement: runs SQL text (its JDBC escapes translated first) on a statement of the
 * driver's own connection and hands out its results as QueryResultSets or update counts.
 */
public class DriverStatement extends WrapperSupport implements Statement
{
    private static String footprint = "$Revision:   1.0.0.0  $";

    protected BaseConnection connection;
    protected StatementBase impl;
    protected int resultSetType, concurrency;
    /**
     * Handed to every result set that takeResult creates; fetchSize is also copied to impl.
     */
    protected ResultOptions options = new ResultOptions();
    protected ResultSetBase currentResultSet;
    /**
     * -1 before the first execution and while a result set is current.
     */
    protected long updateCount = -1;
    protected boolean closed, closeOnCompletion;
    /**
     * Null stands for an empty batch; the list is created on the first addBatch.
     */
    private List<String> batch;

    public DriverStatement(BaseConnection connection, int resultSetType, int concurrency) throws SQLException
    {
        this.connection = connection;
        this.resultSetType = resultSetType;
        this.concurrency = concurrency;
        // impl lives as long as this statement and is closed by close.
        impl = connection.implConnection.createStatement();
        impl.resultSetType = resultSetType;
        impl.concurrency = concurrency;
    }

    /**
     * Checks this statement and then its connection, so a statement whose connection was closed
     * fails too; HY010 is used only for this statement's own closed state.
     */
    protected void checkOpen() throws SQLException
    {
        if (closed)
            throw new SQLException("The statement is closed.", "HY010");
        connection.checkOpen();
    }

    public boolean execute(String sql) throws SQLException
    {
        checkOpen();
        closeResult();
        // Kind 0 is plain text; the prepared statement passes 1 (prepared) or 2 (callable).
        QueryStatement query = DriverUtil.classCreator.createQuery(connection, sql, 0, resultSetType);
        return takeResult(impl.execute(query.translate(impl)));
    }

    /** Makes the statement's current result the one handed out. */
    protected boolean takeResult(boolean isResultSet) throws SQLException
    {
        // Both are reset first, so if building the new result fails, no value from the previous
        // result is left behind.
        currentResultSet = null;
        updateCount = -1;
        if (!isResultSet)
        {
            updateCount = impl.getUpdateCount();
            return false;
        }
        // the type of the result the driver's statement gives, which may be forward-only where another was asked
        RowSet rowSet = DriverUtil.classCreator.createRowSet(connection, impl.resultSetType, concurrency);
        rowSet.setSource(impl.getResults(), impl.getColumns(), impl.getMetaData());
        currentResultSet = DriverUtil.classCreator.createStatementSet(rowSet, options, null);
        // Links the result set back to this statement.
        currentResultSet.statement = this;
        return true;
    }

    protected void closeResult() throws SQLException
    {
        // Called before each execution and each getMoreResults, so the previous result set is
        // closed when the next result is taken.
        if (currentResultSet != null)
            currentResultSet.close();
        currentResultSet = null;
    }

    public ResultSet executeQuery(String sql) throws SQLException
    {
        if (!execute(sql))
            throw new SQLException("The statement gave no result set.", "HY000");
        return currentResultSet;
    }

    public int executeUpdate(String sql) throws SQLException
    {
        return (int) executeLargeUpdate(sql);
    }

    public long executeLargeUpdate(String sql) throws SQLException
    {
        if (execute(sql))
            throw new SQLException("The statement gave a result set.", "HY000");
        return updateCount;
    }

    public ResultSet getResultSet() throws SQLException
    {
        checkOpen();
        return currentResultSet;
    }

    public int getUpdateCount() throws SQLException
    {
        return (int) updateCount;
    }

    public long getLargeUpdateCount() throws SQLException
    {
        return updateCount;
    }

    public boolean getMoreResults() throws SQLException
    {
        checkOpen();
        closeResult();
        // impl moves to its next result, and takeResult records it as a result set or an update
        // count.
        return takeResult(impl.nextResult());
    }

    public boolean getMoreResults(int current) throws SQLException
    {
        // current is not used; the current result set is closed in every case.
        return getMoreResults();
    }

    public void close() throws SQLException
    {
        // A second close returns at once. closed is set only after impl.close returns, so if that
        // throws, a later close tries again.
        if (closed)
            return;
        closeResult();
        impl.close();
        closed = true;
    }

    public boolean isClosed() throws SQLException
    {
        return closed;
    }

    public Connection getConnection() throws SQLException
    {
        return connection;
    }

    public ResultSet getGeneratedKeys() throws SQLException
    {
        throw new SQLFeatureNotSupportedException("getGeneratedKeys", "0A000");
    }

    public void addBatch(String sql) throws SQLException
    {
        checkOpen();
        if (batch == null)
            batch = new ArrayList<String>();
        batch.add(sql);
    }

    public void clearBatch() throws SQLException
    {
        batch = null;
    }

    public int[] executeBatch() throws SQLException
    {
        // The list is taken and the field cleared first, so the batch is empty afterwards even
        // when one of its statements throws. An entry that gives a result set throws from
        // executeUpdate, and an empty batch returns an empty array.
        List<String> list = batch;
        batch = null;
        if (list == null)
            return new int[0];
        int[] counts = new int[list.size()];
        for (int i = 0; i < counts.length; i++)
            counts[i] = executeUpdate(list.get(i));
        return counts;
    }

    public int getMaxFieldSize() throws SQLException { return options.maxFieldSize; }
    public void setMaxFieldSize(int max) throws SQLException { options.maxFieldSize = max; }
    public int getMaxRows() throws SQLException { return options.maxRows; }
    public void setMaxRows(int max) throws SQLException { options.maxRows = max; }
    public long getLargeMaxRows() throws SQLException { return options.maxRows; }
    public void setLargeMaxRows(long max) throws SQLException { options.maxRows = (int) max; }
    public void setEscapeProcessing(boolean enable) throws SQLException { }
    /**
     * The timeout is kept on impl, which runs the statements.
     */
    public int getQueryTimeout() throws SQLException { return impl.queryTimeout; }
    public void setQueryTimeout(int seconds) throws SQLException { impl.queryTimeout = seconds; }
    public void cancel() throws SQLException { impl.cancel(); }
    /**
     * Warnings live on impl; clearWarnings drops the chain there.
     */
    public SQLWarning getWarnings() throws SQLException { return impl.warnings; }
    public void clearWarnings() throws SQLException { impl.warnings = null; }
    public void setCursorName(String name) throws SQLException { }
    public void setFetchDirection(int direction) throws SQLException { }
    public int getFetchDirection() throws SQLException { return ResultSet.FETCH_FORWARD; }
    public void setFetchSize(int rows) throws SQLException { options.fetchSize = rows; impl.fetchSize = rows; }
    public int getFetchSize() throws SQLException { return options.fetchSize; }
    public int getResultSetConcurrency() throws SQLException { return concurrency; }
    public int getResultSetType() throws SQLException { return resultSetType; }
    public int getResultSetHoldability() throws SQLException { return ResultSet.HOLD_CURSORS_OVER_COMMIT; }
    /**
     * These variants ignore the generated-key arguments and run the text as the plain method does.
     */
    public int executeUpdate(String sql, int keys) throws SQLException { return executeUpdate(sql); }
    public int executeUpdate(String sql, int[] columns) throws SQLException { return executeUpdate(sql); }
    public int executeUpdate(String sql, String[] columns) throws SQLException { return executeUpdate(sql); }
    public boolean execute(String sql, int keys) throws SQLException { return execute(sql); }
    public boolean execute(String sql, int[] columns) throws SQLException { return execute(sql); }
    public boolean execute(String sql, String[] columns) throws SQLException { return execute(sql); }
    public void setPoolable(boolean poolable) throws SQLException { }
    public boolean isPoolable() throws SQLException { return false; }
    public void closeOnCompletion() throws SQLException { closeOnCompletion = true; }
    public boolean isCloseOnCompletion() throws SQLException { return closeOnCompletion; }
}
