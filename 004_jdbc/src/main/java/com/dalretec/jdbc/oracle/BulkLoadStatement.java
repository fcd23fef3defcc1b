/*
 * Loads the rows of the statement's source result set into a server table through a server cursor.
 * execute works out the table and its columns, reorders the columns, opens the cursor with the
 * parse request, then adds rows to a RowBuffer one at a time. It sends the buffer with a fetch
 * request whenever the buffer is full, the source runs out or the row limit is reached. The cursor
 * id, the shared response object and the three request objects stay on the instance and are
 * reused, so openCursor must succeed before fetchMore or sendFunction do any work. Function code 2
 * ends the cursor after success and code 1 after a failure.
 */
package com.dalretec.jdbc.oracle;

import com.dalretec.jdbc.oraclebase.BaseStatement;
import com.dalretec.jdbc.oraclebase.Binder;
import com.dalretec.jdbc.oraclebase.OracleConnection;
import com.dalretec.jdbc.oracle.net8.NetSession;
import com.dalretec.jdbc.oracle.net8.AuthRequest;
import com.dalretec.jdbc.oracle.net8.CursorRequest;
import com.dalretec.jdbc.oracle.net8.SessionFlags;
import com.dalretec.jdbc.oracle.net8.StatusMessage;
import com.dalretec.oracleutil.Assert;
import com.dalretec.oracleutil.NetException;

import java.sql.SQLException;

/**
 * Statement that sends the rows of its source to a server table.
 */
public class BulkLoadStatement extends BaseStatement {
    private static String footprint = "$Revision: #8 $";
    private OracleImplConnection connection;
    private Binder errorHandler;
    private NetSession netSession;
    /**
     * Shared with the connection or with the owner. Each request sets errorCode to 0 before
     * executing, so a code left by an earlier request is never read as this request's result.
     */
    private StatusMessage response;
    private BindContext ownerLocator;
    private ColumnDescriptor[] columns;
    private ColumnDescriptor[] sortedColumns;
    /**
     * Maps each slot of sortedColumns to the index of the same column in columns. RowBuffer uses
     * it to read source values in the sorted order.
     */
    private int[] columnIndexes;
    private RowBuffer rowFetcher;
    /**
     * Starts at 300; openCursor replaces it with the value the parse request reports.
     */
    private short prefetchRows = 300;
    public boolean cursorOpened = false;
    private AuthRequest parseRequest;
    private CursorRequest fetchRequest;
    private SessionFlags closeRequest;
    private short cursorId;
    /**
     * True only for statements built from a BindContext. Errors then go to the owner's
     * recordError, and the cursor may be handed back with releaseCursor instead of being closed.
     */
    boolean fromOwner;
    boolean resumable;

    /**
     * A statement on a plain connection writes its results into the connection's lastResponse. It
     * reports errors itself and always runs the full setup in execute.
     */
    public BulkLoadStatement (OracleImplConnection connection) {
        super(((OracleConnection) connection).baseConnection);
        this.connection = connection;
        this.ownerLocator = null;
        netSession = new NetSession(this.connection.context);
        response = this.connection.lastResponse;
        errorHandler = ((OracleConnection) this.connection).context.errors;
        this.fromOwner = false;
        this.resumable = false;
    }

    /**
     * A statement owned by a BindContext shares the owner's response. resumable starts true, so
     * the first execute still describes the table and opens the cursor.
     */
    public BulkLoadStatement (BindContext ownerLocator) {
        super(((OracleConnection) ownerLocator.connection).baseConnection);
        this.ownerLocator = ownerLocator;
        this.connection = ownerLocator.connection;
        netSession = new NetSession(connection.context);
        response = this.ownerLocator.response;

        errorHandler = this.connection.context.errors;
        this.fromOwner = true;
        this.resumable = true;
    }

    /**
     * Columns set here stop execute from calling describeTable. reset clears them again.
     */
    public void setColumns (ColumnDescriptor[] columns) {
        this.columns = columns;
    }

    /**
     * With fromOwner set, false makes execute skip all setup and reuse rowFetcher. An earlier
     * execute must therefore have created it.
     */
    public void setResumable (boolean value) {
        resumable = value;
    }

    /**
     * Puts the columns in the order the cursor expects: ordinary columns in their original order,
     * then those of type 112 or 113, then the one of type 8 or 24. Example: positions [2, 112, 8,
     * 1, 113] give columnIndexes [0, 3, 1, 4, 2]. sortedColumns has the same length as columns.
     */
    private final void defineColumns () {
        columnIndexes = new int[columns.length];
        sortedColumns = new ColumnDescriptor[columns.length];

        int j = 0;
        int longRowIdIndex = -1;
        int[] lobIndexes = new int[columns.length];
        // Index of the last entry written to lobIndexes; -1 means none.
        int k = -1;
        for (int i = 0; i < columns.length; i++) {
            ColumnDescriptor cd = columns[i];
            if (cd.position == 8 ||
                    cd.position == 24) {
                longRowIdIndex = i;
                continue;
            }
            if (cd.position == 112 ||
                    cd.position == 113) {
                k++;
                lobIndexes[k] = i;
                continue;
            }
            sortedColumns[j] = cd;
            columnIndexes[j] = i;
            j++;
        }

        // Columns of type 112 and 113 follow the others
        if (k != -1) {
            for (int ii = 0; ii <= k; ii++) {
                sortedColumns[j] = columns[lobIndexes[ii]];
                columnIndexes[j] = lobIndexes[ii];
                j++;
            }
        }

        // The column of type 8 or 24 goes last
        if (longRowIdIndex != -1) {
            sortedColumns[j] = columns[longRowIdIndex];
            columnIndexes[j] = longRowIdIndex;
        }
    }

    /**
     * Sends the sorted columns as bind parameters and reads back the cursor id, which must equal
     * the response's row count, and the prefetch size. The id and the size are taken before the
     * error check. cursorOpened is set only after a zero error code. Code 600 becomes error 7059
     * naming the table; any other non-zero code becomes 6001 with the server message.
     */
    private final void openCursor () throws SQLException {
        parseRequest.setBindParams(sortedColumns);
        netSession.send(parseRequest);
        connection.lastRequest = parseRequest;
        netSession.beginRequest();
        netSession.endRequest();
        response.errorCode = 0;
        connection.execute(parseRequest, response);
        cursorId = parseRequest.getSessionFlags();
        Assert.isTrue("cursor IDs don't match", cursorId == response.getRowCount());
        prefetchRows = parseRequest.getSessionSerial();
        if (response.errorCode != 0 /* success */) {
            if (response.errorCode == 600) {
                String[] args = { getTableName() };
                throw errorHandler.create(7059, args);
            } else {
                String[] params = { response.message };
                throw errorHandler.create(6001, params, response.getSqlState(), response.errorCode);
            }
        }
        cursorOpened = true;
    }

    /**
     * Sends the rows buffered in rowFetcher under the open cursor, with prefetchRows as the fetch
     * size. It neither clears the buffer nor updates counts; execute does both after it returns.
     */
    private final void fetchMore () throws SQLException {
        fetchRequest.setCursorId(cursorId);
        fetchRequest.setBinds(rowFetcher);
        fetchRequest.setFetchSize(prefetchRows);
        netSession.send(fetchRequest);
        connection.lastRequest = fetchRequest;
        netSession.beginRequest();
        netSession.endRequest();
        response.errorCode = 0;
        connection.execute(fetchRequest, response);
        if (response.errorCode != 0 /* success */) {
            String[] params = { response.message };
            throw errorHandler.create(6001, params, response.getSqlState(), response.errorCode);
        }
    }

    /**
     * Does nothing when no cursor is open. It leaves cursorOpened unchanged, so callers clear it
     * themselves after sending code 2 or 1.
     */
    public void sendFunction (byte functionCode) throws SQLException {
        if (!cursorOpened) {
            return;
        }
        closeRequest.setSerialNum(cursorId);
        closeRequest.setFlags(functionCode);
        netSession.send(closeRequest);
        connection.lastRequest = closeRequest;
        netSession.beginRequest();
        netSession.endRequest();
        response.errorCode = 0;
        connection.execute(closeRequest, response);
        if (response.errorCode != 0 /* success */) {
            String[] params = { response.message };
            throw this.errorHandler.create(6001, params, response.getSqlState(), response.errorCode);
        }
    }

    @Override
    protected long execute () throws SQLException {
        // The timeout is given in seconds and the socket needs milliseconds, so 30 becomes 30000.
        // Failures to set it are ignored, and the finally block puts it back to 0.
        if (super.queryTimeout > 0) {
            try {
                connection.context.socket.setSoTimeout((int) super.queryTimeout * 1000);
            } catch (Exception e) {
            }
        }
        try {
            // Reuse path: the row buffer is emptied and pointed at the current source. Table
            // lookup and column ordering are skipped.
            if (fromOwner && !resumable) {
                if (!super.source.next()) {
                    return 0;
                }
                rowFetcher.reset();
                rowFetcher.resultSet = super.source;
            } else {
                String tableName = getTableName();
                // The name splits at its first dot only. "HR.EMP" gives schema "HR" and table
                // "EMP", and "A.B.C" gives schema "A" and table "B.C".
                int pos = tableName.indexOf('.', 0);
                String schemaName = null;
                if (pos != -1) {
                    schemaName = tableName.substring(0, pos).trim();
                    tableName = tableName.substring(pos + 1).trim();
                } else {
                    tableName = tableName.trim();
                }

                if (columns == null) {
                    columns = connection.describeTable(schemaName == null
                            ? tableName
                            : (schemaName + "." + tableName), "*");
                    if (columns == null) {
                        throw errorHandler.create(6167);
                    }
                    // Older servers fall back to the base implementation for these columns
                    if ((connection.serverVersion < 902000000L)
                            && OracleImplConnection.requiresLegacy(columns)) {
                        return super.execute();
                    }
                }

                defineColumns();
                // An empty source returns 0 before any cursor is opened. This call also moves the
                // source onto the first row, which the loop then reads.
                if (!super.source.next()) {
                    return 0;
                }

                if (parseRequest == null) {
                    parseRequest = new AuthRequest(connection);
                }

                // Bit 0x80 of mode decides whether the parse request is encrypted.
                parseRequest.setEncrypted((mode & 0x80) != 0);
                parseRequest.setCredentials(schemaName, tableName);
                if (!cursorOpened) {
                    openCursor();
                }
                // Built after openCursor because it needs the response columns and session serial
                // that the parse request returns.
                rowFetcher = RowBuffer.create(connection,
                        parseRequest.getResponseColumns(),
                        errorHandler,
                        super.source,
                        columnIndexes,
                        (int) getPrefetchCount(),
                        parseRequest.getSessionSerial());
                if (fetchRequest == null) {
                    fetchRequest = new CursorRequest();
                }
                if (closeRequest == null) {
                    closeRequest = new SessionFlags();
                }
            }

            // maxRows of -1 means no limit and is stored as Integer.MAX_VALUE.
            long maxrows = (super.maxRows == -1) ? Integer.MAX_VALUE : super.maxRows;
            super.rowCount = 0;
            // Counts only rows buffered without error, while rowCount also counts failed rows. The
            // row limit is checked against this counter.
            int rowcounter = 0;
            if (!cursorOpened) {
                openCursor();
            }
            boolean mayBeRowsLeft = true;
            while (mayBeRowsLeft) {
                // rowCount (rows read) also counts rows that failed. A failed row is recorded and the
                // loop continues unless the error limit is exceeded; a limit of -1 means no limit.
                super.rowCount++;
                boolean refetch = false;
                try {
                    rowFetcher.fillBuffer();
                    rowFetcher.finishRow();
                    rowcounter++;
                } catch (SQLException e) {
                    if (fromOwner) {
                        this.ownerLocator.recordError(e);
                    } else {
                        if (super.badRowsFile != null) {
                            // the source row's number (rowCount), not the rows loaded so far
                            errorRows.add(new Long(super.rowCount + super.rowBase - 1));
                        }
                        this.logException(e);
                        this.errorCount++;
                        if ((errorLimit != -1) &&
                                (this.errorCount > errorLimit)) {
                            logMessage("Error tolerance limit exceeded.\n", null);
                            throw errorHandler.create(6175, "HY000");
                        }
                    }
                }

                // Chooses when to send the buffer: when it is full, when the source ends with rows
                // still buffered, or when the limit is reached. Example: maxRows 10 with no errors
                // gives rowcounter 10 after the tenth row. The buffer is sent, and if the source
                // has another row, 10 - 10 = 0 adds warning 6173.
                if (rowcounter < maxrows) {
                    mayBeRowsLeft = super.source.next();
                    if (rowFetcher.hasRoom()) {
                        if (!mayBeRowsLeft) {
                            refetch = (rowFetcher.getRowCount() > 0);
                        }
                    } else {
                        refetch = true;
                    }
                } else {
                    refetch = true;
                    mayBeRowsLeft = false;
                    if (super.source.next() && super.maxRows > 0) {
                        if ((super.maxRows - super.rowCount) <= 0) {
                            SQLException e = errorHandler.create(6173);
                            this.logException(e);
                            warnings.add(e);
                            System.out.println(warnings.get().getMessage());
                            System.err.println(warnings.get().getMessage());
                        }
                    }
                }

                if (refetch) {
                    fetchMore();
                    // loadedRows accumulates the sequence number reported by each fetch.
                    super.loadedRows += response.sequenceNumber;
                    // Emptied after each send so the next rows start a new batch.
                    rowFetcher.reset();
                }
            }
            // An owned statement whose base connection keeps cursors open closes its cursor with
            // code 2. Otherwise it hands the cursor back through releaseCursor and leaves
            // cursorOpened as it is.
            if (fromOwner) {
                if (((OracleConnection) connection).baseConnection.keepOpen) {
                    sendFunction((byte) 2);
                    cursorOpened = false;
                } else {
                    connection.releaseCursor(this);
                }
            } else {
                sendFunction((byte) 2);
                cursorOpened = false;
            }
            return super.loadedRows;
        } catch (Exception e) {
            // A socket timeout is recognised by its message. The session is disconnected and the
            // connection marked timed out before error 6161 is thrown, and the cursor is not
            // closed in this case.
            if (e.getMessage().indexOf("SOCKETTIMEOUT") != -1) {
                try {
                    netSession.disconnect(this.connection);
                } catch (NetException ne) {
                }
                connection.timedOut = true;
                throw errorHandler.create(6161, "HTY00");
            }
            // Any other failure ends an open cursor with code 1. Errors from that call are ignored
            // so the first failure is the one reported.
            if (cursorOpened) {
                try {
                    sendFunction((byte) 1);
                } catch (Exception ee) {
                }
                cursorOpened = false;
            }
            // SQL errors are rethrown unchanged; other exceptions are wrapped by the error
            // handler.
            if (e instanceof SQLException) {
                throw (SQLException) e;
            }
            throw errorHandler.create(e);
        } finally {
            if (super.queryTimeout > 0) {
                try {
                    connection.context.socket.setSoTimeout(0);
                } catch (Exception ee) {
                }
            }
        }
    }

    @Override
    public void reset () {
        // Clearing columns makes the next execute describe the table again.
        super.reset();
        columns = null;
    }
}
