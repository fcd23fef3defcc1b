/*
 * Executes a statement's server cursor and reads its rows back one at a time for a result set,
 * over a transport that shares the statement's session. execute sends one of two requests: a short
 * message with the cursor id and a row count, or a full execute or bind request that can carry
 * column defines. It then reads replies until a row header arrives. fetchRow, fetchNext and
 * fetchAndCheck read each row through a RowDataMessage into the column descriptors in bindValues,
 * and getColumnData returns values from those descriptors. The session's activeCursor marks a
 * cursor whose replies are still unread; readResponses drains them before the transport is used
 * again. fetchRows copies received rows into fetchState, and savedState and savedRequest switch
 * the transport's reader back once the copy is used up.
 */
package com.dalretec.jdbc.oracle;

import com.dalretec.jdbc.mysqlbase.BlobSource;
import com.dalretec.jdbc.mysqlbase.ClobBase;
import com.dalretec.jdbc.oraclebase.BaseConnection;
import com.dalretec.jdbc.oraclebase.Binder;
import com.dalretec.jdbc.oraclebase.BaseImplResultSet;
import com.dalretec.jdbc.oraclebase.BaseImplStatement;
import com.dalretec.jdbc.oraclebase.OracleConnection;
import com.dalretec.oracleutil.NetException;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Executes the cursor of a statement and fetches its rows from the server.
 */
public class OracleCursor extends BaseImplResultSet implements RowCallback {
    private static String footprint = "$Revision: #56 $";

    /**
     * Number of bytes one fetch should fill; the rows to prefetch are derived from it.
     */
    protected static int bufferLimit = 64000;

    private boolean autoCommit;

    /**
     * Copied from the connection's cacheStatements flag when the cursor is built.
     */
    private boolean cacheable;

    private char charBuffer[] = null;

    /**
     * Rows requested per fetch, set by setFetchSize. When positive, execute uses it in place of
     * prefetchSize. Zero or less lets prefetchSize decide.
     */
    public int fetchSize = 0;

    /**
     * Set while rows of the current fetch are still waiting to be read.
     */
    private boolean fetchPending;
    /**
     * True only when the last fetchAndCheck read a row. fetchRow returns it, and a false value
     * makes fetchRow execute again for the next batch.
     */
    private boolean fetched;
    /**
     * Rows read since the last successful execute. fetchAndCheck divides the reader's mark by this
     * count to estimate the average row size.
     */
    private int fetchCount;

    /**
     * The request last built or handed in. It is null after reset and after a no-data reply in
     * execute; execute and reattach then build a new one through createRequest.
     */
    private com.dalretec.jdbc.oracle.net8.RequestBase request;

    /**
     * Reads the data of one row.
     */
    private com.dalretec.jdbc.oracle.net8.RowDataMessage fetchRequest;

    /**
     * Status returned by the server for the last call.
     */
    private com.dalretec.jdbc.oracle.net8.StatusMessage response;

    /**
     * Receives row header messages (code 6); their data becomes outputBytes.
     */
    private com.dalretec.jdbc.oracle.net8.ParameterMessage byteBuffer;

    /**
     * Receives bit vector messages (code 21). Its bit count is set to the number of columns in
     * bindValues before replies are read, so the bitmap matches the columns.
     */
    private com.dalretec.jdbc.oracle.net8.BitVectorMessage chunkBuffer;

    /**
     * Reused message holding a cursor id and a row count. It is sent in place of a full request
     * when firstExecution is set, and as a one-row follow-up when array binds cannot be used.
     */
    private com.dalretec.jdbc.oracle.net8.IntShortMessage batchRequest;

    /**
     * Copy of the received data, so that the rows can still be read after the
     * transport has moved on.
     */
    protected com.dalretec.jdbc.oracle.net8.PacketReader2 fetchState;

    /**
     * Reads messages out of the copied data in fetchState.
     */
    private com.dalretec.jdbc.oracle.net8.BufferedMessageReader readerState;

    /**
     * The transport's own reader, restored once the copied data has been read.
     */
    private com.dalretec.jdbc.oracle.net8.PacketReader savedRequest;

    /**
     * Built for this cursor over the statement's session. Its reader is switched between the
     * session's reader and the fetchState copy.
     */
    private com.dalretec.jdbc.oracle.net8.NetSession transport;

    /**
     * Set while the transport reads from the copied data.
     */
    private boolean savedState;

    /**
     * Latest row header or bit vector. It is handed to each RowDataMessage as the null bitmap
     * before a row is read. fetchRows and readResponses restore it after their own reads.
     */
    byte[] outputBytes;
    /**
     * Set on a no-data reply, on an error, or when no further row message comes. fetchRow then
     * returns false at once, until reset or a full execute clears it.
     */
    private boolean noMoreData;
    /**
     * Rows per fetch derived from the row length. -1 means one row at a time, -2 means the columns
     * are not known yet, and 0 means not computed, so execute computes it before use.
     */
    public int prefetchSize;
    /**
     * Column descriptors that rows are decoded into; getColumnData returns their datum by 1-based
     * position.
     */
    private ColumnDescriptor[] bindValues;
    /**
     * Passed to every RowDataMessage and to each descriptor's updateCacheMode. It is set from the
     * request's packet type in setRequest and from the connection in reattach.
     */
    public boolean secureMode;
    /**
     * Cleared whenever bindValues is replaced. execute then prepares each descriptor once before
     * rows are read.
     */
    private boolean descriptorsBound;
    /**
     * When true, execute sends only the short cursor-id and row-count message. Each successful
     * execute sets it, so later calls fetch the next batch; setRequest and setCursorId clear it to
     * force a full request.
     */
    public boolean firstExecution;
    byte[][] bindData = (byte[][])null;
    int[] columnOffsets = null;
    OracleImplStatement context;
    /**
     * When positive, limits each fetch to the rows not yet fetched, never fewer than one.
     */
    protected int remainingRows;
    /**
     * Set by createRequest for extended execute. The next execute attaches the defines to the
     * request and then clears the flag, so later sends of that request skip this step.
     */
    protected boolean usesArrayBinds = false;
    /**
     * Array size sent to the server. execute and fetchAndCheck work it out from prefetchSize,
     * fetchSize and remainingRows, up to 25000.
     */
    private int rowsToFetch = 0;
    /**
     * Server cursor number, with zero meaning none yet. The first nonzero id found in a status or
     * request reply is adopted and copied to the statement.
     */
    public short cursorId;
    /**
     * Error found by fetchRows while it walked the copied data. It is held back so the copied rows
     * can still be read, and fetchNext or fetchAndCheck throws it later.
     */
    SQLException pendingError;
    /**
     * Locators registered with the connection through addDescriptor. close releases them through
     * releasePendingDescriptors.
     */
    private Set<com.dalretec.oracleutil.LocatorDescriptor> cachedDescriptors = null;
    /**
     * Starts as the statement's resultSetType. When it is 1003, setBindValues records which
     * columns are LOBs.
     */
    private int statementType;
    /**
     * Indexes into bindValues of LOB columns; only the first lobColumnCount slots are valid.
     */
    public int[] lobColumnIndexes = null;
    public int lobColumnCount = 0;
    public OracleImplConnection oracleConnection;

    @Override
    public int getImplType() {
        return 2;
    }

    /**
     * Installs the binder that converts exceptions into SQLExceptions; reset keeps it when the
     * base state is cleared.
     */
    public void setExceptions(Binder cursor) {
        super.exceptions = cursor;
    }

    public ColumnDescriptor[] getBindValues() {
        return bindValues;
    }

    /**
     * Passing the same array does nothing. A new array clears descriptorsBound, so execute
     * prepares it. For statementType 1003 it also rebuilds lobColumnIndexes from columns that have
     * a datum and are LOBs. Example: descriptors [number, lob, null, lob] give indexes {1, 3} and
     * a count of 2.
     */
    public void setBindValues(ColumnDescriptor[] values) {
        if (values != this.bindValues) {
            // Replies still waiting on the transport were decoded for the old descriptors, so they
            // are drained before the array is replaced.
            if (context.session.activeCursor == this) {
                try {
                    readResponses();
                } catch (Exception e) {
                    // the pending responses belong to the values being replaced
                }
            }
            this.bindValues = values;
            this.descriptorsBound = false;
            if (statementType == 1003 &&
                    this.bindValues != null) {
                // Counting starts again from zero for each new array.
                if (lobColumnIndexes != null) {
                    this.lobColumnIndexes = null;
                    lobColumnCount = 0;
                }
                ColumnDescriptor[] current = this.bindValues;
                for (int i = 0; i < current.length; i++) {
                    ColumnDescriptor bind = current[i];
                    if (bind == null ||
                            bind.datum == null) {
                        continue;
                    }
                    if (bind.isLob) {
                        if (lobColumnIndexes == null) {
                            // Sized to the column count, which is the most LOB columns there can
                            // be.
                            lobColumnIndexes = new int[this.bindValues.length];
                        }
                        lobColumnIndexes[lobColumnCount++] = i;
                    }
                }
            }
        }
    }

    /**
     * Takes the connection settings once: auto-commit, statement caching and the implementation
     * connection. It builds a transport that reads with the session's current reader, plus the
     * reusable status, header and bit vector messages.
     */
    public OracleCursor(OracleImplStatement context) {
        this.context = context;
        this.statementType = this.context.resultSetType;
        BaseConnection baseConnection = ((OracleConnection)context.implConnection).baseConnection;
        this.autoCommit = baseConnection.isAutoCommit();
        super.connection = baseConnection.implConnection;
        this.oracleConnection = (OracleImplConnection)super.connection;
        this.cacheable = this.oracleConnection.cacheStatements;
        this.firstExecution = true;
        this.transport = new com.dalretec.jdbc.oracle.net8.NetSession(this.context.session);
        this.transport.reader = this.context.session.getReader();
        this.response = new com.dalretec.jdbc.oracle.net8.StatusMessage(this.oracleConnection);
        this.byteBuffer = new com.dalretec.jdbc.oracle.net8.ParameterMessage();
        this.chunkBuffer = new com.dalretec.jdbc.oracle.net8.BitVectorMessage();
        this.pendingError = null;
    }

    /**
     * Clears the LOB index list. It is rebuilt only when setBindValues next receives a different
     * array with the matching type.
     */
    public void setStatementType(int type) {
        this.statementType = type;
        this.lobColumnIndexes = null;
        this.lobColumnCount = 0;
    }

    @Override
    public void reset() {
        // The binder is saved around super.reset() and put back afterwards, so it survives the
        // reset.
        Binder cursor = super.exceptions;
        super.reset();
        this.fetchPending = false;
        this.fetched = false;
        this.noMoreData = false;
        // Dropping the request makes the next execute or reattach build a new one.
        this.request = null;
        super.exceptions = cursor;
        this.pendingError = null;
    }

    /**
     * Attaches the cursor to a statement and server cursor again. If the statement has already
     * executed, the next execute sends a full request and secureMode follows the connection;
     * otherwise the short message is used.
     */
    public void reattach(OracleImplStatement context, short cursorId) throws SQLException {
        this.cursorId = cursorId;
        this.context = context;
        this.firstExecution = true;
        if (this.context.executed) {
            this.secureMode = this.context.implConnection.useExtendedExecute;
            this.firstExecution = false;
        }
        // reset leaves request null, so it is rebuilt here before the cursor id is applied.
        if (this.request == null) {
            createRequest();
        }
        this.request.setCursorId(cursorId);
        // Switches back to the transport's own reader unless rows are still being read from the
        // copy.
        if (!this.savedState &&
                this.savedRequest != null) {
            this.transport.reader = this.savedRequest;
        }
        // Errors are taken from the connection context's error set from here on.
        super.exceptions = ((OracleConnection)super.connection).context.errors;
        this.pendingError = null;
    }

    @Override
    protected boolean canFetch(int i) throws SQLException {
        // Accepts every position.
        return true;
    }

    /**
     * Spill format: length, locator bytes, then the temporary flag. readBlob must read them in the
     * same order. CLOBs have no flag.
     */
    @Override
    public void writeBlob(RandomAccessFile spillage, BlobSource val) throws SQLException, IOException {
        // The length comes first, so readBlob can size its array before reading the locator bytes.
        spillage.writeInt(((OracleLobStream)val).locator.getLength());
        spillage.write(((OracleLobStream)val).locator.getData());
        spillage.writeBoolean(((OracleLobStream)val).isTemporary());
    }

    @Override
    public BlobSource readBlob(RandomAccessFile spillage) throws SQLException, IOException {
        // Reads back the length, locator bytes and temporary flag in the order writeBlob wrote
        // them.
        int size = spillage.readInt();
        byte[] bytes = new byte[size];
        spillage.read(bytes);
        // The third argument is false for a BLOB; readClob passes true.
        LobLocator pckt = new LobLocator(bytes, false, false,
                                    super.statement.getImplConnection().getCharsetConverter(),
                                    ((OracleImplStatement)super.statement).implConnection);
        // The temporary flag is read last, matching writeBlob.
        return new OracleLobStream(pckt, ((OracleImplStatement)super.statement).implConnection, spillage.readBoolean(), null);
    }

    @Override
    public void writeClob(RandomAccessFile spillage, ClobBase val) throws SQLException, IOException {
        // CLOB spill entry: length, then locator bytes, with no temporary flag after them.
        spillage.writeInt(((ClobImpl)val).locator.getLength());
        spillage.write(((ClobImpl)val).locator.getData());
    }

    @Override
    public ClobBase readClob(RandomAccessFile spillage) throws SQLException, IOException {
        int size = spillage.readInt();
        byte[] bytes = new byte[size];
        spillage.read(bytes);
        // The same as readBlob except that the third argument is true, and no flag is read after
        // the bytes.
        LobLocator pckt = new LobLocator(bytes, false, true,
                                    super.statement.getImplConnection().getCharsetConverter(),
                                    ((OracleImplStatement)super.statement).implConnection);
        return new ClobImpl(pckt, (OracleImplConnection)super.statement.connection, null);
    }

    /**
     * Executes the given request, typically one that has been cached.
     * @param req
     * @throws SQLException
     */
    public void setRequest(com.dalretec.jdbc.oracle.net8.RequestBase req) throws SQLException {
        // Packet type 71 turns secureMode on; any other type turns it off.
        this.secureMode = ((com.dalretec.jdbc.oracle.net8.NetPacket)req).packetType == 71;
        // A cached request always goes out in full. create=true makes execute also write the
        // statement's parameters and follow up once the first status arrives.
        this.firstExecution = false;
        this.cursorId = req.getCursorId();
        this.request = req;
        // Clears fetched so fetchRow does not report a row left from before.
        this.fetched = false;
        execute(true, req);
    }

    /**
     * Executes the current request again for the given cursor.
     * @param cursorId
     * @throws SQLException
     */
    public void setCursorId(short cursorId) throws SQLException {
        // Forces a full send of the existing request with the new cursor id. If request is null,
        // execute builds one.
        this.firstExecution = false;
        this.cursorId = cursorId;
        execute(false, this.request);
    }

    /**
     * Creates the execute request for the cursor.
     *
     * @exception SQLException if there is an internal error
     */
    private final void createRequest() throws SQLException {
        // With extended execute an ExecuteRequest is used. usesArrayBinds makes the next execute
        // attach the defines to it.
        if (context.implConnection.useExtendedExecute) {
            this.request = new com.dalretec.jdbc.oracle.net8.ExecuteRequest(context.implConnection);
            this.request.setOptions(80);
            this.usesArrayBinds = true;
        } else {
            this.request = new com.dalretec.jdbc.oracle.net8.BindRequest(context.implConnection);
            // The defines must be set first, since canUseArrayBind inspects them.
            this.setBindValues(this.context.getDefines());
            if (this.canUseArrayBind()) {
                // With LOB columns on a server that supports it, the defines go into the request
                // itself at 1-based positions and are registered with the statement.
                this.request.setOptions(32848);
                int length = this.bindValues.length;
                this.request.allocateParams(length);
                this.context.registerDefines(this.bindValues);
                for (int i = 0; i < length; i++) {
                    ColumnDescriptor bind = this.bindValues[i];
                    this.request.setBindInfo(i+1, bind);
                }
                // The statement records whether array binding is in use; execute reads this on its
                // next call.
                this.context.arrayBindUsed = true;
            } else {
                this.request.setOptions(64);
                this.context.arrayBindUsed = false;
            }
        }
        this.request.setCursorId(this.cursorId);
        // Each request asks for rows as part of the execute.
        this.request.setFetchEnabled(true);
    }

    /**
     * Moves to the next row, executing the cursor or fetching more rows when needed.
     * @return boolean true if row obtained, else false
     * @exception SQLException	if the query execution fails
     */
    @Override
    public boolean fetchRow(int position) throws SQLException {
        if (this.noMoreData) {
            return false;
        }
        // hand the locators of the LOB columns to the connection
        if (this.lobColumnCount > 0) {
            // Before another row is read, the locators held by the LOB columns of the current row
            // are handed to freeLob.
            ColumnDescriptor[] values = this.bindValues;
            int[] indexes = this.lobColumnIndexes;
            int count = lobColumnCount;
            for (int j = 0; j < count; j++) {
                ColumnDescriptor bind = values[indexes[j]];
                if (bind.datum != null) {
                    LobDatum lob = (LobDatum)bind.datum;
                    if (lob.getLocator() != null) {
                        this.oracleConnection.freeLob(lob.getLocator());
                    }
                }
            }
        }
        // Rows left from the current batch are read first.
        if (this.fetchPending) {
            this.fetchNext();
        }
        // No row came from the batch. execute asks for the next batch, which is the short message
        // once a first execute has succeeded, and its first row is read unless the reply said no
        // data.
        if (!this.fetched) {
            if (!this.noMoreData) {
                this.execute(false, this.request);
                if (!this.noMoreData) {
                    this.fetchNext();
                }
            }
        }
        return this.fetched;
    }

    /**
     * Computes the number of rows to prefetch.
     */
    private final void computePrefetch() {
        // Example: a row length of 500 gives 64000/500 = 128 rows. A length above 64000 gives 0,
        // which is raised to 1. A result of -1 from computeRowLength gives single-row fetches and
        // marks prefetchSize -1, so later fetches stay at one row.
        int len = OracleImplStatement.computeRowLength(this.bindValues, this.context.maxFieldSize);
        if (len == -1) {
            this.rowsToFetch = 1;
            this.prefetchSize = -1;
        } else {
            this.rowsToFetch = OracleCursor.bufferLimit/len;
            if (this.rowsToFetch == 0) {
                this.rowsToFetch = 1;
            }
            this.prefetchSize = this.rowsToFetch;
        }
    }

    /**
     * Executes the current request, or only fetches more rows if the cursor is already executed.
     * @param create Indicates whether the request will have to be created from cached values.
     * @exception SQLException if a connection to the server cannot be established
     */
    final void execute(boolean create, com.dalretec.jdbc.oracle.net8.RequestBase req) throws SQLException {
        // Marks the statement busy; every return and throw below clears it again.
        this.context.executing = true;
        // Unread replies of this cursor must be drained before a new request goes out on the same
        // transport.
        if (this.context.session.activeCursor == this) {
            this.readResponses();
        }
        // Goes back to the transport's own reader if fetchRows had switched it to the copy.
        if (this.savedRequest != null) {
            this.transport.reader = this.savedRequest;
        }
        // Set when the server sends the column list, so the new defines are registered with the
        // statement before returning.
        boolean pushDefines = false;
        boolean batchIt = false;
        // A first execution sends only a IntShortMessage for the current cursorId, since the statement
        // has been run already. A later one sends a full execute request.
        if (this.firstExecution) {
            if (this.batchRequest == null) {
                this.batchRequest = new com.dalretec.jdbc.oracle.net8.IntShortMessage();
            }
            this.batchRequest.setShortValue(this.cursorId);
            batchIt = true;
        } else {
            // Array binding was used before, but the statement now has no bindings. The columns
            // are treated as unknown (-2), and array binding is turned off.
            if (this.context.arrayBindUsed &&
                    this.bindValues != null &&
                    ((BaseImplStatement)this.context).bindings == null) {
                this.prefetchSize = -2;
                this.context.arrayBindUsed = false;
            }
            // A full request starts a new pass, so the end-of-rows flag is cleared.
            this.noMoreData = false;
            if (req == null) {
                this.createRequest();
                req = this.request;
            }
            req.setCursorId(this.cursorId);
            req.setFetchEnabled(true);

            // Bit 0x40 is always added to the request's options, and 0x10 as well when the defines
            // are attached below.
            if (this.usesArrayBinds) {
                req.setOptions(req.getOptions() | 0x10 | 0x40);
            } else {
                req.setOptions(req.getOptions() | 0x40);
            }

            // With no columns known, a request built from cached values (without extended execute)
            // waits for the server's column list (-2). Otherwise the statement's defines are taken
            // and the prefetch computed.
            if (this.bindValues == null) {
                if (create &&
                        !this.context.implConnection.useExtendedExecute) {
                    this.prefetchSize = -2;
                } else {
                    this.setBindValues(this.context.getDefines());
                    this.chunkBuffer.setBitCount(this.bindValues.length);
                    this.computePrefetch();
                }
            } else {
                this.chunkBuffer.setBitCount(this.bindValues.length);
            }

            // Extended execute: the defines are placed in the request at 1-based positions and
            // registered with the statement.
            if (this.usesArrayBinds) {
                int length = this.bindValues.length;
                req.allocateParams(length);
                this.context.registerDefines(this.bindValues);
                for (int i = 0; i < length; i++) {
                    ColumnDescriptor bind = this.bindValues[i];
                    ((com.dalretec.jdbc.oracle.net8.ExecuteRequest)req).setBindInfo(i+1, bind);
                }
            }
        }

        // Buffer length sent with a full request. It is nonzero only when the columns are unknown,
        // in which case no rows are requested.
        int start = 0;
        if (this.prefetchSize == -1) {
            this.rowsToFetch = 1;
        } else if (this.prefetchSize == -2) {
            this.rowsToFetch = 0;
            start = OracleCursor.bufferLimit;
        } else {
            if (this.prefetchSize == 0) {
                this.computePrefetch();
            }
            // Example: remainingRows 100, 90 fetched, fetchSize 0, prefetchSize 128 give remaining
            // 10 and rowsToFetch min(128, 10) = 10. With 100 fetched, remaining would be 0 and is
            // raised to 1.
            int intRows = this.getRowsFetched();
            int intFetch = this.fetchSize;
            if (this.remainingRows > 0) {
                int remaining = this.remainingRows - intRows;
                if (remaining <= 0) {
                    remaining = 1;
                }
                if (intFetch > 0) {
                    this.rowsToFetch = Math.min(intFetch, remaining);
                } else {
                    this.rowsToFetch = Math.min(this.prefetchSize, remaining);
                }
            } else {
                if (intFetch > 0) {
                    this.rowsToFetch = intFetch;
                } else {
                    this.rowsToFetch = this.prefetchSize;
                }
            }
            // Never more than 25000 rows in one fetch.
            this.rowsToFetch = this.rowsToFetch > 25000 ?
                    25000 : this.rowsToFetch;
        }
        // The short message carries the row count. A full request carries the buffer length and
        // array size instead.
        if (batchIt) {
            this.batchRequest.setIntValue(this.rowsToFetch);
            this.context.requestQueue.add(this.batchRequest);
        } else {
            req.setBufferLength(start);
            req.setArraySize(this.rowsToFetch);
            this.context.requestQueue.add(req);
        }
        this.usesArrayBinds = false;

        // Send the request to the server.
        if (create) {
            this.context.writeParameters(this.context.requestQueue);
        }
        this.context.requestQueue.write();
        // The mark is reset before the flush, so getMark in fetchAndCheck measures the bytes
        // received for this fetch.
        this.transport.reader.resetMark();
        this.transport.flush();
        // Cleared so an error code left from an earlier call is not taken as this call's.
        this.response.errorCode = 0;
        int x = this.readResult((com.dalretec.jdbc.oracle.net8.NetPacket)req);
        // On no data the request is dropped and the cursor ends without error; the next execute
        // builds a new request.
        if (this.response.errorCode == 1403) { // no data
            this.request = null;
            this.response.errorCode = 0;
            this.noMoreData = true;
            this.context.executing = false;
            return;
        }
        // A fatal error marks the statement broken and not reusable. In every case the cursor
        // ends, and error 6001 carries the server message, SQL state and code.
        if (this.response.errorCode != 0) {
            if (this.response.isFatal()) {
                this.context.reusable = false;
                this.context.broken = true;
            }
            String[] substitutions = {this.response.message};
            SQLException exc = this.context.
                        session.errors.create(6001,
                                  substitutions,
                                  this.response.getSqlState(),
                                  this.response.errorCode);
            this.context.executing = false;
            this.noMoreData = true;
            throw exc;
        }
        // Code 16 brings the column list. It replaces bindValues, and if the prefetch was waiting
        // on the columns (-2), it is computed now.
        if (x == 16) {
            com.dalretec.jdbc.oracle.net8.ColumnListResponse arg = new com.dalretec.jdbc.oracle.net8.ColumnListResponse(context.implConnection);
            this.transport.read(arg);
            this.setBindValues(arg.getColumns());
            if (this.prefetchSize == -2) {
                this.computePrefetch();
            }
            pushDefines = true;
            this.chunkBuffer.setBitCount(this.bindValues.length);
            x = this.readResult((com.dalretec.jdbc.oracle.net8.NetPacket)req);
            // 1403 is not thrown here; the loop below ends the cursor for it.
            if (this.response.errorCode != 0 &&
                    this.response.errorCode != 1403) {
                if (this.response.isFatal()) {
                    this.context.reusable = false;
                    this.context.broken = true;
                }
                String[] substitutions = {this.response.message};
                SQLException exc = this.context.
                            session.errors.create(6001,
                                  substitutions,
                                  this.response.getSqlState(),
                                  this.response.errorCode);
                this.context.executing = false;
                throw exc;
            }
        }
        // Keeps asking until a row header (6) arrives. In the loop, 1403 ends with no data and any
        // other error is raised. When the request is being built from cached values, a follow-up
        // request is sent: with defines if LOB array binds can be used, else a one-row IntShortMessage.
        // Otherwise a bit vector is read and the loop goes on, and any other reply ends with no data.
        while (x != 6) {
            if (this.response.errorCode == 1403) {
                this.noMoreData = true;
                if (pushDefines) {
                    this.context.registerDefines(this.bindValues);
                }
                this.context.executing = false;
                return;
            }
            if (this.response.errorCode != 0 &&
                    this.response.errorCode != 1403) {
                if (this.response.isFatal()) {
                    this.context.reusable = false;
                    this.context.broken = true;
                }
                String[] substitutions = {this.response.message};
                SQLException exc = this.context.
                            session.errors.create(6001,
                                  substitutions,
                                  this.response.getSqlState(),
                                  this.response.errorCode);
                this.context.executing = false;
                throw exc;
            }
            // A request built from cached values gets exactly one follow-up send here. create is
            // not cleared, so each further status in the loop sends again.
            if (create &&
                    !this.context.implConnection.useExtendedExecute) {
                if (this.canUseArrayBind()) {
                    this.context.arrayBindUsed = true;
                    req.setOptions(32848);
                    // Uses the statement's cursor id, which the status reply may just have set.
                    req.setCursorId(this.context.cursorId);
                    // A positive fetchSize smaller than the computed count takes its place.
                    if (this.fetchSize > 0 &&
                            this.fetchSize < rowsToFetch) {
                        this.rowsToFetch = this.fetchSize;
                    }
                    req.setArraySize(this.rowsToFetch);
                    int length = this.bindValues.length;
                    req.allocateParams(length);
                    this.context.registerDefines(this.bindValues);
                    for (int i = 0; i < length; i++) {
                        req.setBindInfo(i+1, this.bindValues[i]);
                    }
                    this.context.requestQueue.add(req);
                } else {
                    this.context.arrayBindUsed = false;
                    if (this.batchRequest == null) {
                        this.batchRequest =
                                    new com.dalretec.jdbc.oracle.net8.IntShortMessage();
                    }
                    this.batchRequest.setShortValue(this.context.cursorId);
                    // The short follow-up asks for a single row.
                    this.batchRequest.setIntValue(1);
                    this.context.requestQueue.add(this.batchRequest);
                }
                this.context.requestQueue.write();
                this.transport.reader.resetMark();
                this.transport.flush();
                x = this.readResult((com.dalretec.jdbc.oracle.net8.NetPacket)req);
            } else if (x == 21) {
                this.transport.read(this.chunkBuffer);
                this.outputBytes = this.chunkBuffer.getBitmap();
                x = this.readResult((com.dalretec.jdbc.oracle.net8.NetPacket)req);
            } else {
                // Code 0 means a status ended the reply without rows. Any other code here goes to
                // handleUnexpectedMessage before the cursor ends.
                if (x != 0) {
                    ((OracleImplConnection)((BaseImplStatement)this.context).connection).handleUnexpectedMessage();
                }
                this.noMoreData = true;
                if (pushDefines) {
                    this.context.registerDefines(this.bindValues);
                }
                this.context.executing = false;
                return;
            }
        } // while not end
        // The header of the first row is kept in outputBytes. RowDataMessage needs it to decode the row
        // that follows.
        this.transport.read(this.byteBuffer);
        this.outputBytes = byteBuffer.getData();
        // The first row now waits on the transport, so anyone else using it must first drain this
        // cursor through readResponses.
        this.context.session.activeCursor = this;
        // From now on execute sends only the short message, asking for the next batch.
        this.firstExecution = true;
        // Done once for each bindValues array. Each descriptor's cache mode is set, LOB datums get
        // the connection's charset converter, and type 172 datums get it through
        // OracleLob.assignFrom.
        if (!this.descriptorsBound) {
            int length = this.bindValues.length;
            for (int i = 0; i < length; i++) {
                ColumnDescriptor bind = this.bindValues[i];
                bind.updateCacheMode(this.secureMode,
                                   this.oracleConnection.serverVersion);
                if (bind.datum.getTypeCode() == 172) {
                    ((OracleLob)bind.datum).assignFrom(this.context.getImplConnection().getCharsetConverter());
                } else if (bind.datum.isBlob() ||
                    bind.datum.isClob()) {
                    ((LobDatum)bind.datum).setCharsetConverter(this.context.getImplConnection().getCharsetConverter());
                    ((LobDatum)bind.datum).setPrefetched(this.context.arrayBindUsed);
                }
            }
            this.descriptorsBound = true;
        }
        if (pushDefines) {
            this.context.registerDefines(this.bindValues);
        }
        // fetchCount starts again so the row size estimate covers this batch only.
        this.fetchCount = 0;
        // fetchRow sees fetchPending and reads the first row through fetchNext.
        this.fetchPending = true;
        this.context.executing = false;
    }

    final boolean canUseArrayBind() {
        // True only for a server version of at least 1201000100, a non-negative LOB prefetch size,
        // and defines with at least one LOB column.
        return this.oracleConnection.serverVersion >= 1201000100L &&
                    this.oracleConnection.lobPrefetchSize >= 0 &&
                    this.bindValues != null &&
                    this.hasLobBinds(this.bindValues);
    }

    final boolean hasLobBinds(ColumnDescriptor[] values) {
        // Null entries are skipped; a descriptor counts when its position field is 112 or 113.
        for (ColumnDescriptor val : values) {
            if (val == null) {
                continue;
            }
            if (val.position ==
                    112 ||
                            val.position ==
                                    113) {
                return true;
            }
        }
        return false;
    }

    /**
     * Skips the extra value that follows a status when the connection sends one.
     * @exception SQLException	if the packet could not be read
     */
    public void flushOuterRequest() throws SQLException {
        try {
            if (this.oracleConnection.extendedStatus) {
                // Bit 8 of the compact int signals the extra value; otherwise nothing more is
                // read.
                if ((this.transport.reader.readCompactInt() &
                         8) != 0) {
                    this.transport.reader.skipSignedCompactInt();
                }
            }
        } catch (NetException e) {
            ((OracleImplConnection)((BaseImplStatement)this.context).connection).handleUnexpectedMessage();
        }
    }

    /**
     * Same as flushOuterRequest, for the copied data.
     * @throws SQLException
     */
    public void flushReaderRequest() throws SQLException {
        try {
            if (this.oracleConnection.extendedStatus) {
                if ((this.readerState.reader.readCompactInt() &
                        8) != 0) {
                    this.readerState.reader.skipSignedCompactInt();
                }
            }
        } catch (NetException e) {
            ((OracleImplConnection)((BaseImplStatement)this.context).connection).handleUnexpectedMessage();
        }
    }

    /**
     * Reads the rows that have been received into a copy of the data, after
     * which the transport reads from that copy.
     * @throws SQLException
     */
    public void fetchRows() throws SQLException {
        try {
            this.pendingError = null;
            // The transport's own reader is kept so fetchNext and fetchAndCheck can switch back to
            // it when the copy runs out.
            this.savedRequest = this.transport.reader;
            // The copy buffer and its message reader are built once per cursor and reused.
            if (this.fetchState == null) {
                this.fetchState =
                            new com.dalretec.jdbc.oracle.net8.PacketReader2(this.context.session,
                                                                          this.oracleConnection.defaultBufferSize);
                this.readerState = new com.dalretec.jdbc.oracle.net8.BufferedMessageReader(this.context.session,
                                                                       this.fetchState);
            }
            this.fetchState.copyFrom(this.transport.reader,
                                               OracleCursor.bufferLimit);
            int code;
            boolean more = true;
            // outputBytes is saved here and restored at the end, so headers read from the copy do
            // not replace the current one.
            byte[] saved = this.outputBytes;
            // Walks the copied messages. Bit vectors and row headers update outputBytes, each row
            // (code 7) is read through the RowDataMessage, and any other code ends the walk.
            while (more) {
                code = readResultWithReader(this.request);
                if (code == 21) {
                    this.readerState.read(this.chunkBuffer);
                    this.outputBytes = this.chunkBuffer.getBitmap();
                    code = readResultWithReader(this.request);
                }
                if (code == 6) {
                    this.readerState.read(this.byteBuffer);
                    this.outputBytes = this.byteBuffer.getData();
                    code = readResultWithReader(this.request);
                }
                if (code != 7) {
                    more = false;
                } else {
                    if (this.fetchRequest == null) {
                        this.fetchRequest =
                                    new com.dalretec.jdbc.oracle.net8.RowDataMessage(this.context.implConnection,
                                                                         this.bindValues,
                                                                         this);
                    } else {
                        this.fetchRequest.setColumns(this.bindValues,
                                    this);
                    }
                    this.fetchRequest.setSecureMode(this.secureMode);
                    this.fetchRequest.nullBitmap = this.outputBytes;
                    this.readerState.read(this.fetchRequest);
                }
            }
            if (this.context.session.readExtraResult) {
                this.readResultWithReader(this.request);
            }
            // An error is held in pendingError instead of being thrown, so the rows already copied
            // can still be read before it appears.
            if (this.response.errorCode != 0 &&
                    this.response.errorCode != 1403) {
                String[] substitutions = {this.response.message};
                this.pendingError = this.context.
                            session.errors.create(6001,
                                  substitutions,
                                  this.response.getSqlState(),
                                  this.response.errorCode);
                this.context.executing = false;
            }
            this.response.errorCode = 0;
            // The copy becomes the transport's reader after reset2. savedState records this so the
            // fetch methods switch back to savedRequest later.
            this.transport.reader = this.fetchState;
            this.fetchState.reset2();
            this.savedState = true;
            this.outputBytes = saved;
        } catch (Exception e) {
            throw super.exceptions.toSqlException(e);
        } finally {
            // On success or failure, the session no longer treats this cursor as having unread
            // replies.
            this.context.session.activeCursor = null;
        }
    }

    /**
     * Reads and drops the responses still pending for this cursor.
     * @exception SQLException if a connection to the server cannot be established
     */
    public void readResponses() throws SQLException {
        try {
            int code;
            byte[] saved = this.outputBytes;
            boolean more = true;
            // Reads until the transport reports nothing more (-1) or a status (4) ends the call.
            // Headers, bit vectors and rows are read into this cursor's buffers and then
            // discarded.
            while (more) {
                code = this.transport.nextMessageCode();
                switch (code) {
                    case -1:
                        more = false;
                        break;
                    case 4:
                        this.flushOuterRequest();
                        this.transport.read(this.response);
                        // A status reply can bring the cursor id the server assigned; only the
                        // first nonzero id is adopted.
                        if (this.cursorId == 0 &&
                                this.response.getCursorId() !=
                                        0) {
                            this.cursorId = this.response.getCursorId();
                            this.context.cursorId = this.cursorId;
                        }
                        if (this.response.warningPending) {
                            super.warnings.addWarning(7071);
                        }
                        if (this.response.errorCode ==
                                1403) {
                            this.noMoreData = true;
                        }
                        more = false;
                        break;
                    case 9:
                        this.flushOuterRequest();
                        // The extra compact int is read on protocol version 3 or higher, or on
                        // protocol 0 when the server version is at least 1000000000.
                        if ((this.oracleConnection.protocolVersion == 0 &&
                                this.oracleConnection.serverVersion >= 1000000000L) ||
                                this.oracleConnection.protocolVersion >=
                                        3) {
                            this.transport.reader.readCompactInt();
                        }
                        break;
                    case 23:
                        com.dalretec.jdbc.oracle.net8.ServerInfoMessage ioVector = new com.dalretec.jdbc.oracle.net8.ServerInfoMessage(this.oracleConnection);
                        this.transport.read(ioVector);
                        break;
                    case 8:
                        this.transport.read(this.request);
                        if (this.cursorId == 0 &&
                                this.request.getCursorId() !=
                                        0) {
                            this.cursorId = this.request.getCursorId();
                            this.context.cursorId = this.cursorId;
                        }
                        break;
                    case 21:
                        this.transport.read(this.chunkBuffer);
                        this.outputBytes = this.chunkBuffer.getBitmap();
                        break;
                    case 6:
                        this.transport.read(this.byteBuffer);
                        this.outputBytes = this.byteBuffer.getData();
                        break;
                    case 7:
                        if (this.fetchRequest == null) {
                            this.fetchRequest =
                                        new com.dalretec.jdbc.oracle.net8.RowDataMessage(this.context.implConnection,
                                                                             this.bindValues,
                                                                             this);
                        } else {
                            this.fetchRequest.setColumns(this.bindValues,
                                        this);
                        }
                        this.fetchRequest.setSecureMode(this.secureMode);
                        this.fetchRequest.nullBitmap = this.outputBytes;
                        this.transport.read(this.fetchRequest);
                        break;
                }  // switch
            }
            // Some sessions send one more result after the call, and it is consumed here.
            if (this.context.session.readExtraResult) {
                this.readResult((com.dalretec.jdbc.oracle.net8.NetPacket)this.request);
            }
            this.response.errorCode = 0;
            // outputBytes goes back to what it was before the drain.
            this.outputBytes = saved;
        } catch (Exception e) {
            throw super.exceptions.toSqlException(e);
        } finally {
            this.context.session.activeCursor = null;
        }
    }

    /**
     * Reads messages until one arrives that the caller handles.
     * @return the code of that message, or 0 once the call status has been read
     * @exception SQLException	if a packet could not be read
     */
    protected int readResult(com.dalretec.jdbc.oracle.net8.NetPacket request) throws SQLException {
        boolean more = false;
        // Codes 6, 7, 16, 19 and 21 are returned at once. Codes 8, 23 and unknown codes are
        // handled and the loop continues. A status (4), -1 or 9 ends the loop and returns 0.
        while (!more) {
            int code = this.transport.nextMessageCode();
            switch (code) {
                case -1:
                    break;
                case 4:
                    this.flushOuterRequest();
                    this.transport.read(this.response);
                    // The first nonzero cursor id in a status reply becomes this cursor's id and
                    // the statement's.
                    if (this.cursorId == 0 &&
                            this.response.getCursorId() !=
                                    0) {
                        this.cursorId = this.response.getCursorId();
                        this.context.cursorId = this.cursorId;
                    }
                    if (this.response.warningPending) {
                        super.warnings.addWarning(7071);
                    }
                    more = true;
                    continue;
                case 6:
                case 7:
                case 16:
                case 19:
                case 21:
                    return code;
                case 8:
                    // The reply is read into the request passed in, but the cursor id is taken
                    // from this.request.
                    this.transport.read(request);
                    if (this.cursorId == 0 &&
                            this.request.getCursorId() !=
                                    0) {
                        this.cursorId = this.request.getCursorId();
                        this.context.cursorId = this.cursorId;
                    }
                    continue;
                case 9:
                    this.flushOuterRequest();
                    if ((this.oracleConnection.protocolVersion == 0 &&
                            this.oracleConnection.serverVersion >= 1000000000L) ||
                            this.oracleConnection.protocolVersion >=
                                    3) {
                        try {
                            this.transport.reader.readCompactInt();
                        } catch (NetException e) {
                            ((OracleImplConnection)((BaseImplStatement)this.context).connection).handleUnexpectedMessage();
                        }
                    }
                    break;
                case 23: {
                    com.dalretec.jdbc.oracle.net8.ServerInfoMessage ioVector = new com.dalretec.jdbc.oracle.net8.ServerInfoMessage(this.oracleConnection);
                    this.transport.read(ioVector);
                    continue;
                }
                default:
                    ((OracleImplConnection)((BaseImplStatement)this.context).connection).handleUnexpectedMessage();
                    continue;
            } // switch
            more = true;
        } // while

        return 0;
    }

    /**
     * Reads messages out of the copied data until one arrives that the caller handles.
     * @return the code of the last message read
     * @exception SQLException	if a packet could not be read.
     */
    protected int readResultWithReader(com.dalretec.jdbc.oracle.net8.NetPacket request) throws SQLException {
        // Works like readResult, but on the copied data. It returns the code that ended the loop
        // (4, -1 or 9) instead of 0, so fetchRows can tell a row (7) from the end.
        boolean more = false;
        int code = 0;
        while (!more) {
            code = readerState.nextMessageCode();
            switch (code) {
                case -1:
                    break;
                case 4:
                    this.flushReaderRequest();
                    this.readerState.read(this.response);
                    if (this.cursorId == 0 &&
                            this.response.getCursorId() !=
                                    0) {
                        this.cursorId = this.response.getCursorId();
                        this.context.cursorId = this.cursorId;
                    }
                    if (this.response.warningPending) {
                        super.warnings.addWarning(7071);
                    }
                    more = true;
                    continue;
                case 6:
                case 7:
                case 16:
                case 19:
                case 21:
                    return code;
                case 8:
                    this.readerState.read(request);
                    if (this.cursorId == 0 &&
                            this.request.getCursorId() !=
                                    0) {
                        this.cursorId = this.request.getCursorId();
                        this.context.cursorId = this.cursorId;
                    }
                    continue;
                case 9:
                    this.flushReaderRequest();
                    if ((this.oracleConnection.protocolVersion == 0 &&
                            this.oracleConnection.serverVersion >= 1000000000L) ||
                            this.oracleConnection.protocolVersion >=
                                    3) {
                        try {
                            this.readerState.reader.readCompactInt();
                        } catch (NetException e) {
                            ((OracleImplConnection)((BaseImplStatement)this.context).connection).handleUnexpectedMessage();
                        }
                    }
                    break;
                case 23: {
                    com.dalretec.jdbc.oracle.net8.ServerInfoMessage ioVector = new com.dalretec.jdbc.oracle.net8.ServerInfoMessage(this.oracleConnection);
                    readerState.read(ioVector);
                    continue;
                }
                default:
                    ((OracleImplConnection)((BaseImplStatement)this.context).connection).handleUnexpectedMessage();
                    continue;
            } // switch
            more = true;
        } // while
        return code;
    }

    /**
     * Fetches the next row of data.
     * @exception SQLException if a connection to the server cannot be established
     */
    final void fetchNext() throws SQLException {
        // While reading from the copy, a failure ends the rows and restores the transport's
        // reader. The error held by fetchRows is thrown in place of the new one.
        if (this.savedState) {
            try {
                this.fetchAndCheck();
            } catch (SQLException exc) {
                SQLException pending;
                if (this.pendingError == null) {
                    pending = exc;
                } else {
                    pending = this.pendingError;
                    this.pendingError = null;
                }
                this.transport.reader = this.savedRequest;
                this.savedState = false;
                this.noMoreData = true;
                throw pending;
            }
        } else {
            // When not reading from the copy, an error held by fetchRows is thrown before any read
            // and ends the rows.
            if (this.pendingError != null) {
                this.noMoreData = true;
                SQLException exc = this.pendingError;
                this.pendingError = null;
                throw exc;
            }
            this.fetchAndCheck();
        }
    }

    final void fetchAndCheck() throws SQLException {
        boolean more = true;
        // fetched stays false unless a row message is read below.
        this.fetched = false;
        // Warnings are collected only for a status read in this first readResult.
        this.response.warningsEnabled = true;
        int code = readResult((com.dalretec.jdbc.oracle.net8.NetPacket)this.request);
        this.response.warningsEnabled = false;
        // Error code 1013 is raised as error 6078 instead of the usual 6001.
        if (this.response.errorCode == 1013) {
            throw this.context.session.errors.createException(6078);
        }
        if (this.response.errorCode == 1403) {
            this.noMoreData = true;
            more = false;
        }
        if (code == 21) {
            this.transport.read(this.chunkBuffer);
            this.outputBytes = chunkBuffer.getBitmap();
            code = this.readResult((com.dalretec.jdbc.oracle.net8.NetPacket)this.request);
        }
        if (code == 6) {
            this.transport.read(this.byteBuffer);
            this.outputBytes = byteBuffer.getData();
            code = this.readResult((com.dalretec.jdbc.oracle.net8.NetPacket)this.request);
        }
        // Any code other than 7 means the batch has no more rows.
        if (code != 7) {
            more = false;
        } else {
            if (this.fetchRequest == null) {
                this.fetchRequest =
                            new com.dalretec.jdbc.oracle.net8.RowDataMessage(this.context.implConnection,
                                                                 this.bindValues,
                                                                 this);
            } else {
                this.fetchRequest.setColumns(this.bindValues,
                            this);
            }
            this.fetchRequest.setSecureMode(this.secureMode);
            this.fetchRequest.nullBitmap = this.outputBytes;
            this.transport.read(this.fetchRequest);
            this.fetchCount++;
            this.fetched = true;
        }

        // A row was read and the batch may hold more. The cursor stays the session's active one,
        // except when rows come from the copy.
        if (more) {
            if (!this.savedState) {
                this.context.session.activeCursor = this;
            }
            return;
        }
       /*
       * Recalculate the prefetch size based on the average row size
       * in this fetch.
       */
        if (this.fetchCount > 0 &&
                !this.noMoreData &&
                this.prefetchSize != -1) {
            // Example: 10 rows in 20000 bytes give aRow 2000 and extra (64000 - 20000)/2000 = 22,
            // so 32 rows next time. 10 rows in 100000 bytes, above 96000, give 64000/10000 = 6.
            // Between 64000 and 96000 the size is left as it is.
            int mark = this.transport.reader.getMark();
            if (mark < OracleCursor.bufferLimit) {
                int aRow = mark/this.fetchCount;
                int extra = (OracleCursor.bufferLimit - mark)/aRow;
                this.rowsToFetch = this.fetchCount + extra;
                this.prefetchSize = this.rowsToFetch;
            } else if (mark > OracleCursor.bufferLimit * 1.5) {
                int aRow = mark/this.fetchCount;
                this.rowsToFetch = OracleCursor.bufferLimit/aRow;
                this.prefetchSize = this.rowsToFetch;
            }
        }
        // The batch is finished, so other users of the transport no longer need to drain this
        // cursor.
        if (this.context.session.activeCursor == this) {
            this.context.session.activeCursor = null;
        }
        if (this.context.session.readExtraResult) {
            this.readResult((com.dalretec.jdbc.oracle.net8.NetPacket)this.request);
        }
        // The copied rows are used up: switch back to the transport's own reader and throw any
        // error held by fetchRows.
        if (this.savedState) {
            this.transport.reader = this.savedRequest;
            this.savedState = false;
            if (this.pendingError != null) {
                SQLException exc = this.pendingError;
                this.pendingError = null;
                throw exc;
            }
        }
        // A server error other than no data ends the cursor and is raised as error 6001.
        if (this.response.errorCode != 0 &&
                this.response.errorCode != 1403) {
            String[] substitutions = {this.response.message};
            SQLException  exc = this.context.
                        session.errors.create(6001,
                              substitutions,
                              this.response.getSqlState(),
                              this.response.errorCode);
            this.context.executing = false;
            this.noMoreData = true;
            throw exc;
        }
    }

    @Override
    public com.dalretec.jdbc.oraclebase.BaseAccessor getColumnData(int pos,
                              int type) throws SQLException {
        // pos is 1-based; the datum holds the value decoded for the current row.
        return this.bindValues[pos-1].datum;
    }

    public int getRowsFetched() {
        return super.rowsFetched;
    }

    /**
     * Releases the resources held by this query and closes its cursor on the server.
     *
     * @exception SQLException if a connection to the server cannot be established
     */
    @Override
    public void close() throws SQLException {
        // Replies still on the transport must be read before the close request is sent.
        if (this.context.session.activeCursor == this) {
            this.readResponses();
        }

        // Locators registered through addDescriptor are released before the cursor goes.
        releasePendingDescriptors();

   	    // Only a cursor with a server id needs to be closed.
   	    if (this.cursorId != 0) {
   		    // A close request is sent while rows remain unread, or always when the statement asks
   		    // for it. The statement's ShortMessage is reused with this cursor id.
   		    if (!this.noMoreData || this.context.alwaysCloseCursor) {
                if (this.context.
                        closeRequest == null) {
                    this.context.
                            closeRequest = new com.dalretec.jdbc.oracle.net8.ShortMessage(this.cursorId);
                } else {
                    this.context.
                            closeRequest.setCursorId(this.cursorId);
                }
                this.context.requestQueue.add(this.context.
                        closeRequest);
                this.context.requestQueue.write();
                this.context.requestQueue.flush();
                // Cleared before the read so only an error from the close reply is raised.
                this.context.status.errorCode = 0;
                this.context.readResponse(this.context.
                        closeRequest);
                if (this.context.status.errorCode != 0) {
    			    String[] substitutions = {this.context.status.message};
        			throw this.context.
                                session.errors.create(6001,
                          substitutions, this.context.status.getSqlState(), this.context.status.errorCode);
                }
		    }
            // The statement keeps its own cursor id; any other id is returned to the connection.
            if (this.cursorId != this.context.cursorId) {
                this.context.implConnection.releaseCursor(this.cursorId);
            }
   		    // Zero marks the cursor as closed, so a second close sends nothing.
   		    this.cursorId = 0;
   	    }

        if (this.context.currentCursor == this) {
            this.context.currentCursor = null;
        }
        super.close();
    }

    @Override
    public void clearCursor() throws SQLException {
        // Forgets the server cursor without closing it, then clears the fetch state.
        this.cursorId = 0;
        this.reset();
    }

    @Override
    public void setFetchSize(int size) {
        this.fetchSize = size;
    }

    public void addDescriptor(byte[] bytes,
                              int len,
                              LobDatum lob) {
        // Only locators that LobLocator.isCompatible accepts for the server version are tracked.
        // registerLob runs only when the set did not already hold an equal descriptor, while the
        // datum is marked registered every time.
        if (LobLocator.isCompatible(bytes,
                                                      this.context.implConnection.serverVersion)) {
            com.dalretec.oracleutil.LocatorDescriptor descr = new com.dalretec.oracleutil.LocatorDescriptor(bytes, len);
            if (null == this.cachedDescriptors) {
                this.cachedDescriptors =
                            new HashSet<>();
            }
            if (this.cachedDescriptors.add(descr)) {
                this.context.implConnection.registerLob(descr, 1);
            }
            lob.markRegistered();
        }
    }

    public void releasePendingDescriptors() throws SQLException {
        // Does nothing when no descriptor was added. Otherwise each one is released with the
        // connection and the set is emptied for reuse.
        if (null != this.cachedDescriptors &&
                !this.cachedDescriptors.isEmpty()) {
            for (Iterator iter = cachedDescriptors.iterator();
                 iter.hasNext(); ) {
                com.dalretec.oracleutil.LocatorDescriptor descriptor =
                    (com.dalretec.oracleutil.LocatorDescriptor)iter.next();
                this.context.implConnection.releaseLob(descriptor);
            }
            this.cachedDescriptors.clear();
        }
    }

    @Override
    public void setStatement(BaseImplStatement connection) {
        // oracleConnection is read again from super.connection after the base class has taken the
        // new statement.
        super.setStatement(connection);
        this.oracleConnection = (OracleImplConnection)super.connection;
    }
}
