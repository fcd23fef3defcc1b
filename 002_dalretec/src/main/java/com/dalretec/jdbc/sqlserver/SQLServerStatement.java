package com.dalretec.jdbc.sqlserver;

import com.dalretec.jdbc.mysqlbase.AbstractResultSet;
import com.dalretec.jdbc.mysqlbase.BaseColumn;
import com.dalretec.jdbc.mysqlbase.DriverUtil;
import com.dalretec.jdbc.mysqlbase.ObjectHolder;
import com.dalretec.jdbc.mysqlbase.StatementBase;
import com.dalretec.jdbc.sqlserver.tds.TdsRequest;

import java.sql.SQLException;

/**
 * A statement on a SQL Server connection: sends its SQL as a batch (TdsRequest) and reads the
 * results of the response one after another, a result set (COLMETADATA and rows) or an update
 * count (DONE). The rows are read from the socket as they are asked for, so a new request on the
 * connection first reads and drops what is left of this one.
 */
final class SQLServerStatement extends StatementBase
{
    private static String footprint = "$Revision:   1.0.0.0  $";

    private final SQLServerImplConnection conn;
    private TdsRequest request;
    private SQLServerColumn[] columns;
    private SQLServerResultSet results;
    private ObjectHolder metaData;
    private long updateCount = -1;

    SQLServerStatement(SQLServerImplConnection conn)
    {
        this.conn = conn;
        connection = conn;
    }

    public boolean execute(String sql) throws SQLException
    {
        if (conn.isClosed())
            throw conn.exceptions.createException(6166, "08003");
        if (conn.busy != null)
            conn.busy.discard();
        request = new TdsRequest(conn.tdsConnection, conn.session, conn.sink);
        request.setSql(sql);
        conn.busy = this;
        request.execute(1, null);
        boolean rows = readResult();
        // a batch without a result of its own (DDL, SET) counts as an update of no rows
        if (!rows && updateCount == -1)
            updateCount = 0;
        return rows;
    }

    /** Reads the head of the next result: true for a result set, whose rows follow. */
    private boolean readResult() throws SQLException
    {
        columns = null;
        results = null;
        metaData = null;
        updateCount = -1;
        if (request == null)
            return false;
        int kind;
        try {
            kind = request.nextResult();
        } catch (SQLException e) {
            if (!request.hasMoreResults())
                discard();
            throw e;
        }
        if (kind == 0) {
            updateCount = request.rowCount;
            return false;
        }
        if (kind < 0) {
            discard();
            return false;
        }
        columns = new SQLServerColumn[request.columns.length];
        for (int i = 0; i < columns.length; i++)
            columns[i] = new SQLServerColumn(conn, request.columns[i]);
        results = new SQLServerResultSet(conn, request);
        metaData = DriverUtil.classCreator.createObjectHolder(columns, conn.exceptions);
        return true;
    }

    public boolean nextResult() throws SQLException
    {
        if (results != null)
            results.close();
        return readResult();
    }

    /** Reads and drops what is left of the response; rows not read yet can't be read any more. */
    void discard() throws SQLException
    {
        if (results != null)
            results.closed = true;
        TdsRequest r = request;
        request = null;
        if (conn.busy == this)
            conn.busy = null;
        if (r != null && !conn.isClosed())
            r.close();
    }

    public AbstractResultSet getResults()
    {
        return results;
    }

    public BaseColumn[] getColumns()
    {
        return columns;
    }

    public ObjectHolder getMetaData()
    {
        return metaData;
    }

    public long getUpdateCount()
    {
        return updateCount;
    }

    public long getLastInsertId()
    {
        return 0;
    }

    public void closeResults()
    {
    }

    public void close() throws SQLException
    {
        discard();
    }
}
