/*
 * Holds the result state of one executed DB2 statement over DRDA, and lets instances be pooled and
 * reused through the connection's object cache. A result wraps a DrdaColumn reader, which is given
 * directly, acquired from the cache, or set in initCache. It is attached to an owning
 * Db2ImplStatement, then read through fetch and requestData; requestData also chains server-side
 * CLOB and BLOB values into two linked lists. release drains unread reply chunks, materializes
 * those listed LOBs when a request still has to be sent, then returns the reader and, when
 * refCount is zero, this object to the cache. reset clears per-use state so initCache can reuse
 * the instance, and the four LOB methods write and read values to a RandomAccessFile as a length
 * prefix followed by raw bytes.
 */
package com.dalretec.jdbc.db2;

import com.dalretec.db2util.IUtilCacheable;
import com.dalretec.db2util.IUtilCacheableArgs;
import com.dalretec.db2util.CcsidConverter;
import com.dalretec.db2util.ByteConverter;
import com.dalretec.db2util.CharConverter;
import com.dalretec.db2util.DRDAProtocolException;
import com.dalretec.db2util.ByteBuffer;
import com.dalretec.db2util.DrdaClobHandle;
import com.dalretec.jdbc.db2.drda.DrdaSection;
import com.dalretec.jdbc.db2.drda.DrdaInputReader;
import com.dalretec.jdbc.db2.drda.DrdaColumn;
import com.dalretec.jdbc.db2.drda.DrdaOverflowReader;
import com.dalretec.jdbc.db2.drda.CodepageConverter;
import com.dalretec.jdbc.db2.drda.ColumnValue;
import com.dalretec.jdbc.db2.drda.DrdaContext;
import com.dalretec.jdbc.db2.drda.DrdaPacketReader;
import com.dalretec.jdbc.db2.drda.DrdaRequestState;
import com.dalretec.jdbc.db2base.ColumnInfoList;
import com.dalretec.jdbc.db2base.DataValue;
import com.dalretec.jdbc.mysqlbase.BlobBase;
import com.dalretec.jdbc.mysqlbase.ClobBase;
import com.dalretec.jdbc.db2base.DrdaCodecSettings;
import com.dalretec.jdbc.db2base.Db2StatementBase;
import com.dalretec.jdbc.db2base.BaseParameters;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.sql.SQLException;

/**
 * Result state of an executed statement, pooled through the connection's object cache.
 */
public class CacheableStatement extends Db2StatementBase implements IUtilCacheable {

    private static String footprint = "$Revision: #4 $";

    /**
     * Reader that supplies rows and sends protocol requests; methods cast it to DrdaInputReader or
     * DrdaOverflowReader to reach their fields, and release sets it to null once it has gone back
     * to the cache.
     */
    public DrdaColumn statement;
    /**
     * When true, fetch returns false at once and release skips draining and cache return, only
     * setting the flag again.
     */
    boolean closed;
    DrdaContext connection;
    /**
     * Set by open and cleared by reset and initCache; nothing else in this class reads it.
     */
    boolean fromCache;

    /**
     * Built lazily by getColumnInfo and cleared by release, reset and initCache, so it is rebuilt
     * from whatever reader is current.
     */
    ColumnInfoList columnInfo;

    /**
     * Head of a singly linked list, chained through next, of mode-3 CLOBs without a locator
     * collected by requestData; release walks it to reload them.
     */
    DB2Clob lobHead;
    /**
     * Head of the list of result-based BLOBs without content collected by requestData, walked by
     * release in the same way.
     */
    DB2Blob blobHead;

    String cursorName = null;

    /**
     * Cursor bookkeeping restored by reset; the two mark fields use -1 for no mark.
     */
    int position = 0;
    int fetchCount = 0;
    int markPosition = -1;
    int markLimit = -1;

    /**
     * Creates an instance over the given statement reader.<p>
     *
     * @param statement    statement reader
     * @param connection   protocol handler
     * @throws SQLException if creation fails
     */
    public CacheableStatement(DrdaColumn statement, DrdaContext connection) throws SQLException {
        this.statement = statement;
        this.closed = false;
        this.fromCache = false;
        this.connection = connection;
        columnInfo = null;
    }

    /**
     * Creates an instance whose statement reader is taken from the connection's object cache.<p>
     *
     * @param reader       the response reader
     * @param connection   protocol handler
     * @throws SQLException if creation fails
     */
    public CacheableStatement(DrdaOverflowReader reader, DrdaContext connection) throws SQLException {
        // The reader comes from the connection's object cache keyed by DrdaColumn.class, and
        // release hands it back there.
        this.statement = connection.objectCache.acquire(DrdaColumn.class, reader);
        this.closed = false;
        this.fromCache = false;
        this.connection = connection;
    }

    /**
     * Creates an instance that is already marked closed.<p>
     *
     * @throws SQLException if creation fails
     */
    public CacheableStatement() throws SQLException {
        // No reader or connection is set, so fetch returns false and release only sets closed
        // again.
        closed = true;
    }

    /**
     * Releases the result: drains pending data, materializes tracked LOBs and returns
     * the statement reader and this instance to the connection's object cache.<p>
     *
     * @throws SQLException if a protocol error occurs.
     */
    @Override
    public void release() throws SQLException {
        // Cleared first so that a reused instance rebuilds its column list from its next reader.
        columnInfo = null;
        try {
            if (statement != null) {
                // An input stream in state 3 is moved to state 1 and the reader is flagged
                // keepOpen, the same step fetch takes when it runs out of rows.
                if (((DrdaInputReader) statement).inputStream != null && ((DrdaInputReader) statement).inputStream.state == 3) {
                    ((DrdaInputReader) statement).inputStream.state = 1;
                    ((DrdaInputReader) statement).keepOpen = true;
                }
            }
            if (!closed) {
                // After the cursor is flushed, any unread chunks are skipped and the remaining
                // replies processed, so no data of this result stays pending on the stream.
                statement.flushCursor();
                if (!((DrdaInputReader) statement).inputStream.isChunkFinished()) {
                    ((DrdaInputReader) statement).inputStream.skipRemainingChunks();
                    statement.processReplies(((DrdaCodecSettings) connection.connection).readContext);
                }

                // A cached cursor with unfinished chunks is drained the same way by swapping it in
                // as the reader's input stream for processReplies, after which savedCursor is put
                // back.
                if (statement.cachedCursor != null && !statement.cachedCursor.isChunkFinished()) {
                    ((DrdaInputReader) statement).inputStream.skipRemainingChunks();
                    ((DrdaInputReader) statement).inputStream = statement.cachedCursor;
                    statement.processReplies(((DrdaCodecSettings) connection.connection).readContext);
                    ((DrdaInputReader) statement).inputStream =  statement.savedCursor;
                }

                if (((DrdaInputReader) statement).needsSend) {
                    // server-side LOBs must be read before the reader is given back
                    for (DB2Clob last = lobHead; last != null; last = last.next) {
                        // A CLOB is reloaded only when it is mode 3, has no locator yet, its row
                        // data is closed and it carries a token.
                        if (last.mode == 3 && last.locator == null && last.rowData.closed && last.token != null)
                            last.reloadLocator();
                    }
                    for (DB2Blob last = blobHead; last != null; last = last.next) {
                        if (last.resultBased && last.content == null && last.resultRow.closed)
                            last.reloadLocator();
                    }

                    // Send, finish and process always run unless the connection supports the
                    // level-eight alternative and a context exists; then they run only when the
                    // context has at most one result, so results of length 2 skip them.
                    if (!connection.supportsLevelEightAlt() || context == null) {
                        statement.sendRequest(((DrdaCodecSettings) connection.connection).readContext, flagged);
                        statement.finishRequest();
                        statement.processReplies(((DrdaCodecSettings) connection.connection).readContext);
                    }
                    else {
                        if (context.results == null || context.results.length <= 1) {
                            statement.sendRequest(((DrdaCodecSettings) connection.connection).readContext, flagged);
                            statement.finishRequest();
                            statement.processReplies(((DrdaCodecSettings) connection.connection).readContext);
                        }
                    }
                }
                else {
                    // Without a pending send, the batch is flushed only when autoCommit,
                    // streamingFlag and strictMode are all true, and again only for no context or
                    // at most one result.
                    if (connection.connection.autoCommit && connection.connection.streamingFlag && connection.connection.strictMode) {
                        if (context == null || (context.results == null || context.results.length <= 1)) {
                            connection.connection.flushBatch();
                        }
                    }                    
                }

                // The cached cursor's session goes back to the connection before the field is
                // cleared, so it is released once.
                if (statement.cachedCursor != null) {
                    connection.releaseSession(statement.cachedCursor);
                    statement.cachedCursor = null;
                }

                if (statement != null) {
                    if (statement instanceof DrdaColumn)
                        connection.objectCache.release(statement, null);
                    statement = null;
                }

                // This instance is returned to the cache only when refCount is zero; otherwise it
                // is just marked closed.
                if (refCount == 0) connection.objectCache.release(this, null);
            }
            closed = true;
        }
        catch (DRDAProtocolException ddr) {
            // Protocol errors are converted through the connection's errorFactory; closed is then
            // left as it was.
            throw connection.errorFactory.toSqlException(ddr);
        }
    }

    @Override
    public void markClosed() throws SQLException {
        closed = true;
    }

    /** Makes a result that was closed the current one again. */
    public void reopen() {
        closed = false;
    }

    @Override
    public boolean fetch(int direction) throws SQLException {
        // A closed result reports no more rows without touching the reader.
        if (closed) return false;
        ((DrdaInputReader) statement).hasServerError = false;
        // executeStep returning true means a row is ready; otherwise the deferred flag survives
        // only if it was set and the current chunk still has bytes left.
        if (statement.executeStep(((DrdaCodecSettings) connection.connection).readContext)) return true;
        statement.setDeferred(statement.isDeferred() && ((DrdaInputReader) statement).inputStream.remainingInChunk() > 0);
        if (((DrdaInputReader) statement).inputStream.state == 3) {
            ((DrdaInputReader) statement).inputStream.state = 1;
            ((DrdaInputReader) statement).keepOpen = true;
        }
        return false;
    }

    @Override
    public DataValue requestData(int orientation, int columnIndex) throws SQLException {
        DB2Clob lob;
        DB2Blob blob;
        DataValue holder;
        // Values for column index 20 are checked for DB2Clob and those for index 19 for DB2Blob;
        // every other index is passed through unchanged.
        if (columnIndex == 20) {
            holder = statement.openResult(orientation, columnIndex, ((DrdaCodecSettings) connection.connection).readContext);
            Object value = holder.getObject();
            if (value instanceof DB2Clob) {
                lob = (DB2Clob)value;
                // append server-side LOBs to the list materialized on release
                if (lob.mode == 3 && lob.locator == null) {
                    // The first tracked CLOB becomes the head; later ones are appended at the
                    // tail, so the list keeps request order.
                    if (lobHead == null) lobHead = lob;
                    else {
                        // The loop reuses lob to find the tail, so the new element is taken again
                        // from value when it is linked.
                        for (lob = lobHead; lob.next != null; lob = lob.next);
                        lob.next = (DB2Clob)value;
                    }
                }
            }
        }
        else if (columnIndex == 19) {
            holder = statement.openResult(orientation, columnIndex, ((DrdaCodecSettings) connection.connection).readContext);
            Object value = holder.getObject();
            if (value instanceof DB2Blob) {
                blob = (DB2Blob)value;
                // A BLOB is tracked only when it is result-based and its content is not loaded
                // yet.
                if (blob.resultBased && blob.content == null) {
                    if (blobHead == null) blobHead = blob;
                    else {
                        for (blob = blobHead; blob.next != null; blob = blob.next);
                        blob.next = (DB2Blob)value;
                    }
                }
            }
        }
        else
        {
            holder = statement.openResult(orientation, columnIndex, ((DrdaCodecSettings) connection.connection).readContext);
        }
        return holder;
    }

    /**
     * Replaces the reader with a new DrdaColumn over a fresh session reader for the command bytes,
     * with length cast to int. The new reader keeps the old one's connection, session and output.
     */
    public void open(ByteBuffer command, long length, BaseParameters descriptor, DrdaSection section, boolean needsSend) throws SQLException {
        fromCache = true;
        DrdaPacketReader reader = connection.newSessionWith(command, (int)length);

        // The old reader's fields are read as constructor arguments before statement is
        // reassigned, so they still come from the previous reader.
        statement = new DrdaColumn(((DrdaInputReader) statement).connection, ((DrdaInputReader) statement).session, reader, ((DrdaInputReader) statement).output, section);
        statement.setParameters(descriptor);
        statement.ownsReader = true;
        statement.detached = true;
        ((DrdaInputReader) statement).isExtended = true;
        ((DrdaInputReader) statement).needsSend = needsSend;
        ((DrdaInputReader) statement).pendingRows = 0;
        // With pendingRows reset to 0, the replies are processed at once so the new reader is
        // ready for fetch.
        statement.processReplies(((DrdaCodecSettings) connection.connection).readContext);        
    }

    /**
     * Builds one DrdaConnection per column of the reader, only once per use; a null columns array
     * gives an empty list.
     */
    public ColumnInfoList getColumnInfo() {
        if (columnInfo == null) {
            columnInfo = new ColumnInfoList();
            DrdaConnection info;
            DrdaRequestState req;
            int count = 0;
            if (((DrdaOverflowReader) statement).columns != null) count = ((DrdaOverflowReader) statement).columns.length;
            for (int index = 0; index < count; index++) {
                info = new DrdaConnection();
                req = ((DrdaOverflowReader) statement).columns[index];

                // Requires context to be a Db2ImplStatement whose implConnection is a
                // DB2ImplConnection.
                DrdaConnection.applyDescriptor(info, req, context.implConnection.supportsSimpleKeys);

                info.returnsRows = req.returnsRows;
                info.savedColumns = req.section.columnCount;
                info.forUpdate = req.forUpdate;
                info.updatable = req.section.isEnabled ? 1 : 0;
                info.savedCount = req.section.rowCount;

                info.cursorName = req.cursorName;
                info.packageName = req.packageName;
                info.requestBuffer = req.requestBuffer;
                info.sqlText = req.sqlText;
                info.paramPrefix = req.paramPrefix;
                info.paramSuffix = req.paramSuffix;

                // nameKind is 1 when the collection equals ROWID in any case; otherwise it copies
                // the section's blockSize.
                if (req.collection != null && req.collection.equalsIgnoreCase("ROWID")) info.nameKind = 1;
                else
                info.nameKind = req.section.blockSize;

                // legacy is set, for example, at protocolVersion 6 when long row lengths are
                // supported, and never at 7 or above.
                if (connection.protocolVersion < 7 && connection.supportsLongRowLength) info.legacy = true;

                columnInfo.add(info);
            }
        }
        return columnInfo;
    }

    @Override
    public BlobBase readBlob(RandomAccessFile stream) throws SQLException, IOException {
        try {
            // The format is an 8-byte length then that many bytes, matching writeBlob; the length
            // is cast to int.
            long length = stream.readLong();

            ByteBuffer buffer = new ByteBuffer();
            byte[] workspace = new byte[32000];
            int count, left = (int)length;
            long position = 0;
            while (left > 0) {
                // Bytes are copied in pieces of at most 32000 to increasing buffer offsets, e.g. a
                // length of 70000 is read as 32000, 32000 and 6000 when each read is full.
                count = stream.read(workspace, 0, Math.min(32000, left));
                buffer.writeAt(position, workspace, 0, count);
                left -= count;
                position += count;
            }

            return new DB2Blob(length, connection.connection, buffer);
        }
        catch (DRDAProtocolException ddr) {
            // Protocol errors are wrapped with only their message, not through errorFactory.
            throw new SQLException(ddr.getMessage());
        }
    }

    @Override
    public void writeBlob(RandomAccessFile stream, BlobBase value) throws SQLException, IOException {
        try {
            // A result-based BLOB reloads its locator first so getContent returns the actual
            // bytes.
            if (((DB2Blob)value).resultBased) ((DB2Blob)value).reloadLocator();
            ByteBuffer buffer = ((DB2Blob)value).getContent();
            long length = buffer.length();
            // The length prefix is written before any content, so readBlob knows how many bytes
            // follow.
            stream.writeLong(length);
            InputStream content = buffer.getInputStream();
            byte[] workspace = new byte[16384];
            int count, offset = 0, left = (int)length;

            while (left > 0) {
                count = content.read(workspace, 0, Math.min(16384, left));
                stream.write(workspace, 0, count);
                left -= count;
                offset += count;
            }
        }
        catch (IOException ioe) {
            throw connection.errorFactory.toSqlException(ioe);
        }
    }


    @Override
    public ClobBase readClob(RandomAccessFile stream) throws SQLException, IOException {
        try {
            // The format is a dirty flag, a byte length, then UTF-16BE bytes, matching writeClob.
            boolean dirty = stream.readBoolean();
            long length = stream.readLong();
            DrdaClobHandle locator = new DrdaClobHandle();
            CcsidConverter encoder = CcsidConverter.getInstance("UTF-16BE", 1200);
            CharConverter converter = encoder.acquireCharConverter();

            byte[] workspace = new byte[32000];
            int count, left = (int)length, input, output;
            long position = 0;
            int[] tally = new int[1];

            while (left > 0) {
                count = stream.read(workspace, 0, Math.min(32000, left));
                input = 0;
                do {
                    // writeBytes converts from offset input; its result advances the write
                    // position and tally[0] gives the input bytes consumed, so the inner loop
                    // repeats until the whole piece is used.
                    output = locator.writeBytes(position, workspace, input, count - input, converter, tally);
                    position += output;
                    input += tally[0];
                }
                while (input < count);

                left -= count;
            }

            // A final convert call with the end flag flushes the converter before it goes back to
            // the encoder.
            converter.convert(null, 0, 0, null, 0, 0, true);
            encoder.releaseCharConverter(converter);

            DB2Clob clob = new DB2Clob(connection.connection, locator);
            // The dirty flag read from the stream is restored on the new CLOB.
            clob.setDirty(dirty);

            return clob;
        }
        catch (DRDAProtocolException ddr) {
            throw new SQLException(ddr.getMessage());
        }
    }

    @Override
    public void writeClob(RandomAccessFile stream, ClobBase value) throws SQLException, IOException {
        try {
            CcsidConverter encoder;
            DB2Clob clob = (DB2Clob)value;
            try {
                encoder = CcsidConverter.getInstance("UTF-16BE", 1200);
            }
            catch (DRDAProtocolException ddr) {
                throw connection.errorFactory.toSqlException(ddr);
            }

            ByteConverter converter = encoder.getByteConverter();
            // Mode 1 keeps characters in memory; length counts characters and is written doubled
            // as a byte count, e.g. 10 characters give 20.
            if (clob.mode == 1) {
                long length = value.length();
                stream.writeBoolean(((DB2Clob)value).isDirty());
                stream.writeLong(length * 2);
                if (length > 0) stream.write(com.dalretec.mysqlutil.ByteConverter.toByteArray(clob.chars, 0, (int)length));
            }
            else {
                // A mode-3 CLOB reloads its locator first so the locator has content to read.
                if (clob.mode == 3) clob.reloadLocator();
                DrdaClobHandle locator = ((DB2Clob)value).getLocator();
                long length = locator.length();
                stream.writeBoolean(((DB2Clob)value).isDirty());
                // As in mode 1, the prefix is twice the character count, one UTF-16 unit taking
                // two bytes.
                stream.writeLong(length << 1);

                int count, left = (int)length;
                byte[] workspace = new byte[16384];
                int step = workspace.length;

                long input = 0;
                int[] tally = new int[1];

                while (left > 0) {
                    // step is capped at twice the remaining characters, e.g. 5000 left with a
                    // 16384-byte workspace gives 10000, so the last read asks for no more than
                    // remains.
                    if (step > left << 1) step = left << 1;
                    // tally[0] characters consumed advance input and reduce left, while count
                    // bytes produced are written.
                    count = locator.readBytes(input, workspace, 0, step, converter, tally);
                    input += tally[0];
                    stream.write(workspace, 0, count);
                    left -= tally[0];
                }
            }
        }
        catch (IOException ioe) {
            throw connection.errorFactory.toSqlException(ioe);
        }
        catch (DRDAProtocolException ddr) {
            throw connection.errorFactory.toSqlException(ddr);
        }
    }

    @Override
    public int getRowCount() throws SQLException {
        return statement.rowCount;
    }

    @Override
    public int getResultType() {
        // Type 1 is returned only for a streaming reader whose session has serverMajorVersion -1;
        // all other cases give 2.
        if (statement.streaming) {
            if (((DrdaInputReader)statement).session.serverMajorVersion == -1)
                  return 1;
        }
        return 2;
    }

    @Override
    public void attach(Db2ImplStatement context) {
        super.attach(context);
        // A reader is acquired from the cache, keyed by the context's activeSection, only when
        // none is present, such as after reset.
        if (statement == null) {
            Db2ImplStatement impl = context;
            statement = impl.connection.objectCache.acquire(DrdaColumn.class, impl.activeSection);
        }
    }

    @Override
    public void reset() {
        // The owning statement is unlinked first by clearing its currentResult and results, then
        // context is dropped.
        if (context != null) {
            Db2ImplStatement impl = context;
            impl.currentResult = null;
            impl.results = null;
            context = null;
        }

        super.reset();
        blobHead = null;
        lobHead = null;
        columnInfo = null;
        position = 0;
        state = 0;
        flagged = false;
        fromCache = false;
        closed = false;
        currentRow = -1;
        fetchCount = 0;        
        // The reader is dropped without being returned to the cache here.
        statement = null;
        markPosition = markLimit = -1;
    }

    // --------------------------------------------
    //  IUtilCacheable implementation
    // --------------------------------------------

    public void setCached(boolean cached) {
    }
    /**
     * Of the cache callbacks, only initCache does any work for this class.
     */
    public void releaseCache(IUtilCacheableArgs args) {
    }
    public void closeSources(IUtilCacheableArgs args) {
    }
    public void onCacheInvalidate(IUtilCacheableArgs args) {
    }

    public void initCache(IUtilCacheableArgs args) {
        // reset runs first so no state from the previous use survives.
        reset();
        DrdaContext connection = ((DrdaInputReader)(DrdaOverflowReader)args).session;
        DrdaOverflowReader reader;
        // A DrdaOverflowReader argument gets a cached DrdaColumn keyed by it; any other argument
        // is used as the reader itself.
        if (args instanceof DrdaOverflowReader) {
            reader = (DrdaOverflowReader)args;
            statement = this.connection.objectCache.acquire(DrdaColumn.class, reader);
        }
        else {
            statement = (DrdaColumn)args;
        }
        // Flags end up as in the reader-based constructor, with the session from the argument as
        // the connection.
        this.closed = false;
        this.fromCache = false;
        this.connection = connection;
        columnInfo = null;
    }
}
