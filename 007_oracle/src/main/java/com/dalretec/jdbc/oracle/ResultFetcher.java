/*
 * Loads rows from the inherited row source into a named table through a server cursor.
 * executeAndFetch splits the table name into owner and object, describes the columns if none were
 * set, and reorders them. It opens the cursor with queryMsg, then buffers rows and ships each
 * batch with fetchMsg, adding the server's row count to loadedRows. At the end, sendCursorOp with
 * flag 2 closes the cursor, unless a pooled fetcher is handed back to the connection with the
 * cursor left open. A socket timeout marks the connection broken; other failures send cursor op 1
 * and rethrow.
 */
package com.dalretec.jdbc.oracle;

import com.dalretec.jdbc.oracle.net8.AuthRequest;
import com.dalretec.jdbc.oracle.net8.CursorRequest;
import com.dalretec.jdbc.oracle.net8.SessionFlags;
import com.dalretec.jdbc.oracle.net8.ServerResponse;
import com.dalretec.jdbc.oraclebase.ErrorFactory;
import com.dalretec.jdbc.oraclebase.BaseImplConnection;
import com.dalretec.jdbc.oraclebase.BaseBulkLoader;
import com.dalretec.oracleutil.DiagnosticUtil;
import com.dalretec.oracleutil.OracleSqlException;

import java.sql.SQLException;

public class ResultFetcher extends BaseBulkLoader
{
    static private String footprint = "$Revision: #1 $";
    private OracleImplConnection connection;
    private com.dalretec.jdbc.oracle.net8.NetSession session;
    private ServerResponse response;
    private ConnectionContext owner;
    private ErrorFactory errorHandler;
    /**
     * Column descriptions as set or described. orderedParams is the order sent to the server, and
     * paramIndexes maps each ordered slot back to its original column index for ResultBuffer.
     */
    private ColumnInfo[] parameters;
    private ColumnInfo[] orderedParams;
    private int[] paramIndexes;
    private ResultBuffer rowBuffer;
    /**
     * Batch size sent with each fetch; executeCursor replaces it with the session serial from the
     * cursor reply.
     */
    private short prefetchRows=300;
    /**
     * True from a successful executeCursor until the cursor is closed; sendCursorOp does nothing
     * while it is false.
     */
    public boolean cursorOpen=false;
    private AuthRequest queryMsg;
    private CursorRequest fetchMsg;
    private SessionFlags closeMsg;
    private short cursorId;
    /**
     * Set by the owner constructor. A pooled fetcher with reuseCursor cleared skips describe and
     * cursor setup and feeds the new row source into the existing buffer.
     */
    boolean pooled;
    boolean reuseCursor;

    /**
     * Standalone form: row errors are logged and counted against the tolerance, and the cursor is
     * closed after every load.
     */
    public ResultFetcher(OracleImplConnection connection)
    {
        super(((BaseImplConnection) connection).connectionOptions);
        this.connection = connection;
        this.owner = null;
        session = new com.dalretec.jdbc.oracle.net8.NetSession(this.connection.transport);
        response = this.connection.response;
        errorHandler= ((BaseImplConnection) this.connection).errorFactory;
        pooled=false;
        reuseCursor=false;
    }
    /**
     * Pooled form bound to a statement context: it shares the owner's response object and passes
     * row errors to owner.recordError.
     */
    public ResultFetcher(ConnectionContext owner)
    {
        super(((BaseImplConnection) owner.implConnection).connectionOptions);
        this.owner=owner;
        connection = owner.implConnection;
        session = new com.dalretec.jdbc.oracle.net8.NetSession(connection.transport);
        response=this.owner.response;
        errorHandler=connection.transport.errorFactory;
        pooled=true;
        reuseCursor=true;
    }
    public void setParameters(ColumnInfo[] cix)
    {
        this.parameters = cix;
    }
    public void setReuseCursor(boolean b)
    {
        reuseCursor=b;
    }
    // LOB columns go after the others, a LONG / LONG RAW column goes last
    private final void sortParams()
    {
        // Example: column types [8, 1, 112, 2] give paramIndexes [1, 3, 2, 0]. Only the last
        // LONG-type column seen is kept for the final slot.
        this.paramIndexes = new int[parameters.length];
        orderedParams = new ColumnInfo[parameters.length];

        int o=0;
        int lonLocx=-1;
        int lobLocx[]=new int[parameters.length];
        int lobix=-1;
        for (int p=0;p<parameters.length;p++)
        {
            ColumnInfo ci = parameters[p];
            // LONG or LONG RAW
            if ((ci.sqlType == 8) || (ci.sqlType == 24))
            {
                lonLocx = p;
                continue;
            }
            // CLOB or BLOB
            if ((ci.sqlType == 112) || (ci.sqlType == 113))
            {
                lobix++;
                lobLocx[lobix] = p;
                continue;
            }

            orderedParams[o] = ci;
            paramIndexes[o] = p;
            o++;
        }
        if (lobix != -1)
        {
            for(int l=0;l<=lobix;l++)
            {
                orderedParams[o] = parameters[lobLocx[l]];
                paramIndexes[o] = lobLocx[l];
                o++;
            }
        }
        if (lonLocx != -1)
        {
            orderedParams[o] = parameters[lonLocx];
            paramIndexes[o] = lonLocx;
        }

    }
    /**
     * Sends queryMsg with the ordered binds and takes the cursor id and batch size from the reply.
     * The cursor is marked open only when no error is reported; server error 600 becomes error
     * 7059 naming the table.
     */
    private final void executeCursor() throws SQLException
    {
        queryMsg.setBindParams(orderedParams);
        session.queue(queryMsg);
        connection.currentMessage = queryMsg;
        session.send();
        session.receive();
        // The response object is reused across calls, so its error code is cleared before each
        // reply is processed.
        response.errorCode = 0;
        connection.processResponse(queryMsg, response);

        cursorId = queryMsg.getSessionFlags();
        DiagnosticUtil.check("cursor IDs don't match", (cursorId == response.getCursorId()));
        prefetchRows = queryMsg.getSessionSerial();
        if (response.errorCode != 0)
        {
            if (response.errorCode == 600)
            {
                String[] ss = {getTableName()};
                throw errorHandler.create(7059, ss);
            }
            String[] ss = {response.errorMessage};
                throw errorHandler.create(6001, ss,
                        response.getSqlState(), response.errorCode);
        }
        cursorOpen=true;
    }
    /**
     * Ships the rows buffered in rowBuffer on the open cursor in one request; the caller then adds
     * response.rowCount to loadedRows and clears the buffer.
     */
    private final void fetchMore() throws SQLException
    {
        fetchMsg.setCursorId(cursorId);
        fetchMsg.setBinds(rowBuffer);
        fetchMsg.setFetchSize(prefetchRows);
        session.queue(fetchMsg);
        connection.currentMessage = fetchMsg;
        session.send();
        session.receive();
        response.errorCode = 0;
        connection.processResponse(fetchMsg, response);
        if (response.errorCode != 0)
        {
            {
                String[] ss = {response.errorMessage};
                throw errorHandler.create(6001, ss,
                    response.getSqlState(), response.errorCode);
                }
          }
     }
    /**
     * Sends the given flags for the current cursor id. Flag 2 is used after a completed load and
     * flag 1 after a failure.
     */
    public void sendCursorOp(byte flags) throws SQLException
    {
        if (!cursorOpen)
          return;
        closeMsg.setSerialNum(cursorId);
        closeMsg.setFlags(flags);
        session.queue(closeMsg);
        connection.currentMessage = closeMsg;
        session.send();
        session.receive();
        response.errorCode = 0;
        connection.processResponse(closeMsg, response);
        if (response.errorCode != 0)
        {
            {
                String[] ss = {response.errorMessage};
                throw this.errorHandler.create(6001, ss,
                        response.getSqlState(), response.errorCode);
            }
        }
    }
    /**
     * Runs one load and returns the cumulative loadedRows. A positive timeout is applied to the
     * socket for this call, and the finally block sets it back to 0.
     */
    @Override
    protected long executeAndFetch() throws SQLException
    {
        if (super.timeoutSeconds > 0)
        {
          try{connection.transport.socket.setSoTimeout((int)super.timeoutSeconds*1000);}catch(Exception e){}
        }

        try
        {
            // Pooled reuse skips setup and only rebinds the buffer to the row source; it returns 0
            // when the source has no first row.
            if (pooled && !reuseCursor)
            {
                if (!super.rowSource.next())
                    return 0;
                rowBuffer.clear();
                rowBuffer.rowSource = super.rowSource;
            }
            else
            {
                String matchString = getTableName();

                String owner = null;
                String objectName = null;
                // Splits on the first dot, so "sales.orders" gives owner "sales" and object
                // "orders", both trimmed. Without a dot, owner stays null.
                int dot = matchString.indexOf('.', 0);
                if (dot != -1)
                {
                    owner = matchString.substring(0, dot).trim();
                    objectName = matchString.substring(dot + 1).trim();
                }
                else
                    objectName = matchString.trim();
                // Columns are described only when setParameters was never called or reset cleared
                // them. A null description is error 6167, and older servers whose columns need the
                // fallback defer to the base loader.
                if (parameters == null)
                {
                    parameters = connection.describeColumns((owner == null)?objectName:owner+"."+objectName, "*");
                    if (parameters!=null)
                    {
                        if ((connection.serverVersion < 902000000L)
                                && OracleImplConnection.requiresFallback(parameters))
                          {
                            return super.executeAndFetch();
                          }
                    }
                    else
                      throw super.connectionHandle.getErrorFactory().create(6167);
                }
                sortParams();
                // The row source is advanced once here, so each loop pass handles the current row
                // and then advances.
                if (!super.rowSource.next())
                    return 0;
                if (queryMsg == null)
                    queryMsg = new AuthRequest(connection);
                // Bit 0x80 of loadFlags sets the encrypted option on the request.
                queryMsg.setEncrypted((this.loadFlags & 0x80) != 0);
                queryMsg.setCredentials(owner, objectName);
                if (!cursorOpen)
                    executeCursor();
                rowBuffer = ResultBuffer.create(connection, queryMsg.getResponseColumns(), errorHandler, super.rowSource, paramIndexes, (int) getBatchSize(), queryMsg.getSessionSerial());
                if (fetchMsg == null)
                    fetchMsg = new CursorRequest();
                if (closeMsg == null)
                    closeMsg = new SessionFlags();
            }
            // A maxRows of -1 means no limit and is treated as Integer.MAX_VALUE.
            long maxrow=0;
            if(super.maxRows==-1)
                maxrow=Integer.MAX_VALUE;
            else
                maxrow=super.maxRows;
            super.processedRows=0;
            boolean moreAvailable=true;
            int i=0;

            if (!cursorOpen)
            {
                executeCursor();
            }
            // Each pass buffers the current row, then ships the buffer when it is full, when the
            // source is exhausted with rows pending, or when maxrow rows have been stored.
            while (moreAvailable)
            {
                super.processedRows++;
                try
                {
                    rowBuffer.readRow();
                    rowBuffer.storeRow();
                    i++;
                }
                catch (SQLException ex)
                {
                    // A failed row is not counted in i. Non-pooled fetchers record its row number
                    // when the position mode is 1, log it, and stop with error 6175 once
                    // errorCount exceeds errorTolerance (-1 means unlimited). For example, with a
                    // tolerance of 2 the third failing row throws.
                    if (pooled)
                      owner.recordError(ex);
                    else
                    {
                        if (super.rowSource.getPositionMode() == 1)
                              discardedRows.add(new Long(super.rowSource.getRowNumber()));
                        logError(ex);
                        errorCount++;

                        if ((errorTolerance != -1) && (errorCount > errorTolerance))
                        {
                              logMessage(
                                "Error tolerance limit exceeded.\n", null);
                              throw errorHandler.create(6175, "HY000");
                        }
                    }
                }
                boolean fetchMore = false;
                if (i < maxrow)
                {
                    moreAvailable = super.rowSource.next();
                    if (rowBuffer.hasRoom())
                    {
                        if (!moreAvailable)
                            fetchMore = rowBuffer.getRowCount() > 0;
                    }
                    else
                        fetchMore = true;
                }
                else
                {
                    // At the row limit the loop ends after this batch; if the source still has
                    // rows and maxRows is set, warning 6173 is logged and added to the warnings.
                    fetchMore = true;
                    moreAvailable = false;
                    if (super.rowSource.next())
                        if ((super.maxRows > 0)
                            && (super.maxRows - super.processedRows <= 0))
                        {
                            SQLException
                            toomuchdata = super.connectionHandle.getErrorFactory().create(6173);
                            logError(toomuchdata);
                            warnings.add(toomuchdata);
                            System.out.println(warnings.getWarning().getMessage());
                            System.err.println(warnings.getWarning().getMessage());
                        }
                }

                if (fetchMore)
                {
                    fetchMore();
                    super.loadedRows = super.loadedRows + (long)response.rowCount;
                    rowBuffer.clear();
                }
            }

            // A standalone fetcher always closes its cursor. A pooled one closes it only when the
            // connection option asks for it; otherwise the connection takes the fetcher back with
            // the cursor still open.
            if (!pooled)
            {
                // close the server cursor
                sendCursorOp((byte) 2);
                cursorOpen=false;
            }
            else
                if(((BaseImplConnection) this.connection).connectionOptions.closeCursorOnRelease)
                {
                    sendCursorOp((byte) 2);
                    cursorOpen=false;
                }
                else
                    connection.releaseFetcher( this );

            return super.loadedRows;
        }
        catch (Exception exception)
        {
            // On a socket timeout the session is reset, the connection is flagged broken and error
            // 6161 is thrown, without sending any cursor operation.
            if (exception.getMessage() != null && exception.getMessage().indexOf("SOCKETTIMEOUT") != -1)
            {
                try
                {
                          session.reset();
                }
                catch(OracleSqlException ex)
                { //ignore
                }
                connection.connectionBroken = true;
                  throw super.connectionHandle.getErrorFactory().create(6161, "HTY00");
            }
            else
            {
                // Other failures try cursor op 1 and ignore any error it raises; SQLExceptions are
                // rethrown unchanged and anything else is wrapped.
                if (cursorOpen)
                {
                    try{ sendCursorOp((byte) 1); }catch(Exception e){
                    }
                    cursorOpen = false;
                }
                if (exception instanceof SQLException)
                    throw (SQLException)exception;
                else
                    throw errorHandler.wrap(exception);
            }
        }
        finally
        {
            if (super.timeoutSeconds > 0)
            {
                try
                {
                    connection.transport.socket.setSoTimeout(0);
                }catch(Exception e){}
            }
        }
    }

    @Override
    public void reset()
    {
        // Clears the column list so that the next load describes the table again.
        super.reset();
        this.parameters = null;
    }
}
