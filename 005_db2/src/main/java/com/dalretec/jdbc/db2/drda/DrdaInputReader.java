/*
 * Drives one request's exchange with a DB2 server over DRDA: building the request packets, sending
 * them, and interpreting the reply stream that comes back. sendRequest writes packets to the
 * output stream. finishRequest claims the session's shared input stream, flushes and fills the
 * buffer. processReplies then reads reply headers and hands each to handleReply, which skips the
 * body, records session or reader state, or sets pendingError; SQLCA replies go on to readSqlca.
 * copyResponseData, readBytes and readChars move streamed data out of the input stream's current
 * buffer, following chunk and chain boundaries. The reader shares the session's active-stream slot
 * with other readers, and a pendingError left set is thrown by every later processReplies until
 * reset clears it.
 */
package com.dalretec.jdbc.db2.drda;

import com.dalretec.db2util.CharConverter;
import com.dalretec.db2util.ByteBuffer;
import com.dalretec.db2util.DRDAProtocolException;
import com.dalretec.db2util.DrdaClobHandle;
import com.dalretec.db2util.CcsidConverter;
import com.dalretec.db2util.UtilByteArrayCache;
import com.dalretec.jdbc.db2.DB2ImplConnection;
import com.dalretec.jdbc.db2base.DrdaCodecSettings;
import com.dalretec.jdbc.db2base.DrdaReadContext;

import java.sql.SQLException;

/**
 * Processes the reply side of a DRDA exchange: reads reply messages from
 * the input stream, decodes the SQLCA, collects pending errors and
 * warnings, and copies streamed data into caller buffers.
 */
public abstract class DrdaInputReader extends DrdaDefaults 
{
    private static String footprint = "$Revision: #8 $";

    /**
     * the converter used to decode reply strings
     */
    public CodepageConverter converter;
    /**
     * the context we are processing results for
     */
    public DrdaContext session;
    /**
     * the connection we are processing results for
     */
    public DB2ImplConnection connection;
    /**
     * Set by handleReply from the two bytes read for reply code 4425.
     */
    int pendingSize;
    public boolean responseComplete;
    /**
     * diagnostic text from the last error reply
     */
    String tokenText;
    /**
     * an error raised once all replies have been processed
     */
    public SQLException pendingError;
    /**
     * count of errors from this batch
     */
    public int errorCount;
    /**
     * Set by readSqlca for every positive sqlCode except 100, alongside the warning or error it
     * records.
     */
    public boolean hasServerError;
    /**
     * One of the conditions sendRequest checks before it adds the unicode describe packet.
     */
    public boolean resultSetOpen;
    /**
     * Set by readSqlca when an SQLCA carries an update count of -1 or more. After an SQLCA,
     * handleReply returns it to decide whether reply processing goes on. processReplies clears it
     * when the input runs out while state is 3.
     */
    public boolean expectingRows;
    /**
     * Cleared at the start of every sendRequest call, even when nothing is sent.
     */
    public boolean cursorRequested;
    public boolean closeRequested;
    /**
     * tracks the state of the command.
     */
    public int state;
    /**
     * a request is waiting to be sent
     */
    public boolean needsSend;
    /**
     * While false, each SQLCA reply clears needsSend. readSqlca clears it on sqlCode 100.
     */
    public boolean keepOpen;
    /**
     * Set by reply code 8717 and cleared by reset. While set, the next error that readSqlca chains
     * replaces pendingError with a serialization-failure error first.
     */
    private boolean inCloseMode = false;
    /**
     * the update count returned in the last SQLCA
     */
    int updateCount;
    /**
     * Taken from the count field of the last SQLCA that had its detail part.
     */
    int columnCount;
    /**
     * Set to true the first time an SQLCA with a detail part is read; nothing in this class sets
     * it back.
     */
    public boolean describeSeen;
    /** Parameters are described anew even when their descriptors were sent before. */
    public boolean redescribe;
    int fetchCount;
    /**
     * the number of times this request has been re-tried
     */
    public int retryCount = 0;
    /**
     * handleReply moves to state 3 after an SQLCA only while this is 0 and the update count is
     * nonzero.
     */
    public int pendingRows;
    /**
     * the input stream containing the data
     */
    public DrdaPacketReader inputStream;
    /**
     * the output stream requests are written to
     */
    public DrdaOutputStream output;
    /**
     * The section sendRequest writes into each request. Its extendedData is replaced by reply code
     * 8539 and sent back in the next request when protocolVersion is 7 or more.
     */
    public DrdaSection sqlda;
    public boolean discardResponse;
    /**
     * the sqlcode returned for the last SQLCA processed
     */
    int sqlCode;
    /**
     * the SQLSTATE returned for the last SQLCA processed
     */
    byte[] sqlStateBytes;
    /**
     * message tokens returned with the last SQLCA
     */
    byte[] messageBytes;
    /**
     * the encoding converter for the message tokens
     */
    CcsidConverter encoding;
    /**
     * Chooses between writeSectionNames and writeStatementSection when sendRequest writes the
     * section.
     */
    public boolean isExtended;

    /**
     * Set back to true at the start of each processReplies call. It becomes false when handleReply
     * returns false or when the stream has too few bytes left for another reply header.
     */
    boolean hasMore = true;  // more replies to the command exist
    /**
     * Read only for an SQLCA whose first byte is 255: in that case updateCount becomes 1 if this
     * is set.
     */
    public boolean closeOnEnd = false;
    public boolean flushPending = false;

    int cursorIndex = -1;

    /**
     * Set by the statement that owns this request: which reply it waits for (0 none, 1 execute,
     * 2 query, 3 procedure call, 4 parameter describe), the kind of result it expects, and how
     * the request is chained to the ones around it.
     */
    public int replyState;
    public int pendingResultType;
    public boolean resultPending;
    public boolean returnValueAvailable;
    public boolean procedureCall;
    public boolean queryOpened;
    public boolean arrayInput;
    public boolean chainedInput;
    public boolean lastInChain;
    /** The column values read from this request's replies. */
    public int valueCount;
    /** The open result of this request, and a result that is released with the request. */
    public com.dalretec.jdbc.db2.CacheableStatement openCursor;
    public com.dalretec.jdbc.db2.CacheableStatement linkedResource;

    /**
     * Only the error, send and row state is set here; the remaining fields keep their Java
     * defaults or initializers until the statement or the replies set them.
     */
    public DrdaInputReader(DB2ImplConnection connection, DrdaContext session, DrdaPacketReader inputStream, DrdaOutputStream output)
    {
        this.session = session;
        updateCount = 0;
        state = 0;
        needsSend = false;
        keepOpen = false;
        pendingRows = 0;
        pendingError = null;
        this.inputStream = inputStream;
        this.output = output;
        discardResponse = false;
        this.connection = connection;
        hasServerError = false;
        expectingRows = false;
        cursorRequested = false;
        // Reply strings are decoded with the session's rowsetCache, so a null session fails here.
        converter = session.rowsetCache;
        closeRequested = false;
        fetchCount = 0;
        int index = 0;
        // One five-byte array is allocated per reader and overwritten by every SQLCA that
        // readSqlca parses.
        sqlStateBytes = new byte[5];
    }

    public int getUpdateCount ()
    {
        return updateCount;
    }

    /**
     * Holds the count field of the last SQLCA that had a detail part, or 0 before any has been
     * read.
     */
    public int getColumnCount ()
    {
        return columnCount;
    }

    /**
     * The state starts at 0. processReplies sets 1 when the replies end and no request is waiting.
     * handleReply and readSqlca set 3 once an update count has been taken.
     */
    public int getState()
    {
        return state;
    }

    /**
     * Copy the streamed reply data into the request's section, either
     * as characters or as raw bytes.
     *
     * @param count   the length of data to be copied; negative for chained data
     */
    public void copyResponseData(DrdaRequestState request, CcsidConverter encConverter, int count, int sizeHint, boolean forceBuffer) throws SQLException, DRDAProtocolException
    {
        // Deferred-prepare requests, and scrollable sections unless forceBuffer is set, are
        // decoded into characters in the section's clob handle. Every other case is stored as raw
        // bytes in the section's byte buffer.
        if (request.isDeferredPrepare() ||
            (request.isScrollableSection() && !forceBuffer)) {
            copyStreamData (request, encConverter, count, sizeHint);
        } else {
            copyBufferData (request, count, sizeHint);
        }

    }

    /**
     * Copy the data as characters into the section's clob handle.
     *
     * @param count   the length of data to be copied
     */
    private final void copyStreamData (DrdaRequestState request, CcsidConverter encConverter, int count, int sizeHint) throws SQLException, DRDAProtocolException
    {
        long charRead = 0;
        CharConverter charConverter = null;
        // The handle lives on the section and is reused, so each call overwrites the data the
        // previous call left there.
        DrdaClobHandle clobStream = request.section.getStreamHandle();

        if (clobStream == null) {
            // A positive hint sizes the new handle at half the byte count, for example 1000 for a
            // hint of 2000; otherwise the handle's default size is used.
            if (sizeHint > 0) {
                clobStream = new DrdaClobHandle (sizeHint / 2);
            } else {
                clobStream = new DrdaClobHandle();
            }
            request.section.setStreamHandle(clobStream);
        } else {
            try {
                // An existing handle is reset so the new data is written from position 0. A
                // DRDAProtocolException from the reset is dropped.
                clobStream.reset();
            } catch (DRDAProtocolException _eat) {}
        }

        try {
            // The converter is borrowed from encConverter and handed back in the finally block on
            // every path once it has been acquired.
            charConverter = encConverter.acquireCharConverter();
            /*
             * A negative count means the data is chained: read each chunk
             * until the end of the chain.
             */
            boolean ischaining = false;
            // For chained data the caller's count is ignored, and the loop starts with the bytes
            // left in the current chunk.
            if (count < 0) {
                ischaining = true;
                count = inputStream.remainingInChunk();
            }
            byte[] garbage = UtilByteArrayCache.buffer;
            int peekIndex = 0;

            int avail;
            int chunk;
            int bytes;
            // One-element array used as an out parameter: writeBytes stores in it how many input
            // bytes each call took.
            int[] consumedCount = new int[1];
            while (count > 0) {

                // Each pass is capped by three limits: the bytes left in the chunk, the bytes
                // already buffered, and the count still wanted. With 300 left in the chunk, 120
                // buffered and 500 wanted, the pass offers 120 bytes.
                chunk = inputStream.remainingInChunk();

                avail = (chunk < inputStream.available)
                                    ? chunk
                                    : inputStream.available;
                bytes = (avail < count)? avail : count;

                byte[] data = inputStream.currentBuffer;
                int offset = inputStream.currentPos;
                int consumed = 0;

                // writeBytes may take fewer bytes than offered, so it is called again on the rest
                // until every byte of this pass is consumed.
                do {
                    // consumedCount receives the number of bytes taken by each append.
                    charRead += clobStream.writeBytes(charRead, data, offset, bytes - consumed, charConverter, consumedCount);

                    // The next append starts after the bytes already taken, and the loop runs
                    // until the whole pass is used.
                    offset += consumedCount[0];
                    consumed += consumedCount[0];

                } while (bytes > consumed);

                // The stream's position and availability advance by exactly what was consumed, so
                // later reads start at the first byte not written.
                count -= consumed;
                inputStream.currentPos +=consumed;
                inputStream.available -= consumed;
                
                // Only when chaining, with the count used up and the stream reporting
                // isEndOfChain, does it fetch more data and reload the count from the new chunk; a
                // zero there ends the loop. Otherwise more data is fetched only if bytes are still
                // wanted and the buffer is empty.
                if (! ischaining || count != 0 || ! inputStream.isEndOfChain) {
                    if (count > 0 && inputStream.available == 0) {
                        inputStream.hasAvailableData();
                    }
                } else {
                    inputStream.hasAvailableData();  // get to next chain.
                    count = inputStream.remainingInChunk();
                    continue;
                }
            }
            // The converter's last argument is false on every data pass and true only in this
            // closing call, which passes no input.
            charConverter.convert(null, 0, 0, null, 0, 0, true);
        } catch (Exception ioe) {
            if (ioe.getMessage() == null) {
                String[] chColl = new String[1];
                chColl[0] = ioe.getClass().toString();

                throw session.errorFactory.createError(
                        7121, chColl);
            } else {
                throw session.errorFactory.createError(ioe);
            }
        } finally {
            if (charConverter != null) {
                encConverter.releaseCharConverter (charConverter);
            }
        }
    }

    /**
     * Copy the data as raw bytes into the section's byte buffer.
     *
     * @param count   the length of data to be copied
     */
    private final void copyBufferData (DrdaRequestState request, int count, int sizeHint) throws SQLException, DRDAProtocolException
    {
        long charRead = 0;

        // As in the character path, the byte buffer is kept on the section. It is created once,
        // sized from a positive hint, and reset on later calls, with reset failures dropped.
        if (request.section.getDataHandle() == null) {
            if (sizeHint > 0) {
                request.section.setDataHandle(new ByteBuffer(sizeHint));
            } else {
                request.section.setDataHandle(new ByteBuffer());
            }
        } else {
            try {
                request.section.getDataHandle().reset();
            } catch (DRDAProtocolException _eat) {}
        }

        try {
            /*
             * A negative count means the data is chained: read each chunk
             * until the end of the chain.
             */
            boolean ischaining = false;
            // For chained data the count starts as the bytes left in the current chunk instead of
            // the caller's value.
            if (count < 0) {
                ischaining = true;
                count = inputStream.remainingInChunk();
            }
            int peekIndex = 0;

            // Fetched after the create-or-reset step, so it is the handle that step left on the
            // section.
            ByteBuffer byteBuffer = request.section.getDataHandle();

            while (count > 0) {
                int used;

                int chunk = inputStream.remainingInChunk();
                int avail = (chunk < inputStream.available) ? chunk : inputStream.available;
                // charRead is the byte offset in the buffer here. writeAt returns how many bytes
                // it stored, which can be fewer than offered. With 500 wanted, 200 left in the
                // chunk and 1000 buffered, 200 bytes go to offset 0 and 300 remain.
                used = byteBuffer.writeAt(charRead, inputStream.currentBuffer, inputStream.currentPos, (avail < count) ? avail : count);

                inputStream.currentPos += used;
                inputStream.available -= used;
                charRead += used;
                count -= used;
                
                // The same chain rule as the character path. A chunk that ends exactly at the end
                // of a chain moves the stream on and reloads the count from the next chunk.
                // Otherwise the stream refills only when bytes are still wanted and the buffer is
                // empty.
                if (! ischaining || count != 0 || ! inputStream.isEndOfChain) {
                    if (count > 0 && inputStream.available == 0) {
                        inputStream.hasAvailableData();
                    }
                } else {
                    inputStream.hasAvailableData();  // get to next chain.
                    count = inputStream.remainingInChunk();
                    continue;
                }
            }
            return;
        } catch (Exception ioe) {
            if (ioe.getMessage() == null) {
                String[] chColl = new String[1];
                chColl[0] = ioe.getClass().toString();

                throw session.errorFactory.createError(
                        7121, chColl);
            } else {
                throw session.errorFactory.createError(ioe);
            }
        }
    }

    /**
     * Read a section of bytes from the server.
     *
     * @param b       the target array, or null to skip the data
     * @param offset  where to start copy the bytes
     * @param length  the maximum number of bytes to copy
     * @param ischaining true if this read is for chained data.
     * @return the amount of data that was read.
     */
    public int readBytes(byte[] b, int offset, int length, boolean ischaining) throws SQLException, DRDAProtocolException {

        int read = 0;  // the total amount of data that has been moved.
        int avail; // the number of bytes moved this iteration.
        int cnt = 0; // the number of bytes left in the current data.

        try {
            // In chained mode the loop runs over the whole current chunk, while length still caps
            // what is copied. For example, with 100 bytes left in the chunk and a length of 60, up
            // to 60 are copied and the remaining 40 are skipped on the next pass.
            cnt = ischaining ? inputStream.remainingInChunk() : length;
            while (cnt > 0) {

                // Once the caller's length is used up, whatever is left of the count is skipped in
                // one step rather than copied.
                if (length > 0) {  // only transfer if necessary

                    // With no target array the full length is skipped and still counted as read,
                    // so the return value is the same as for a copy.
                    if (b == null) {
                        inputStream.skipBytes(length);
                        avail = length;
                    } else {
                        // The stream may return fewer bytes than asked. Every counter advances by
                        // the amount actually moved, and the loop asks again for the rest.
                        avail = inputStream.readBytes(b, offset, length);
                    }

                    length -= avail;
                    cnt -= avail;
                    offset += avail;
                    read += avail;
                } else {
                    inputStream.skipBytes(cnt);  // skip the remainder;
                    cnt = 0;
                }
                // End-of-chain handling matches the copy methods: the next chunk's remainder
                // becomes the new count when a chained read ends exactly at an end-of-chain.
                if (! ischaining || cnt != 0 || ! inputStream.isEndOfChain) {
                    if (cnt > 0 && inputStream.available == 0) {
                        inputStream.hasAvailableData();
                    }
                } else {
                    inputStream.hasAvailableData();  // get to next chain.
                    cnt = inputStream.remainingInChunk();
                    continue;
                }
            }
        } catch (Exception ioe) {
            if (ioe.getMessage() == null){
                String[] chColl = new String[1];
                chColl[0] = ioe.getClass().toString();

                throw session.errorFactory.createError(
                        7121, chColl);
            } else {
                throw session.errorFactory.createError(ioe);
            }
        }
        // Counts bytes copied into b, or skipped when b is null. The bytes discarded after length
        // runs out are not counted.
        return read;
    }

    /**
     * Read character data from the server, converting it with the given
     * encoding.
     *
     * @param c       the target array, or null to skip the data
     * @param byteLen the number of bytes to read, or -1 for the rest of the chunk
     * @return the number of characters read.
     */
    public int readChars(char[] c, int offset, int charLen, boolean ischaining, int byteLen, CcsidConverter encConverter) throws SQLException, DRDAProtocolException {

        int read = 0; // the total amount of data that has been moved.
        int avail; // the number of bytes that can currently be transfered.
        int chunk; // the max number of bytes available for transfer.
        int cnt = 0; // the number of bytes left to read.

        CharConverter charConverter = null;

        try {
            // The borrowed converter is returned in the finally block whether conversion succeeds
            // or fails.
            charConverter = encConverter.acquireCharConverter();
            byte[] garbage = UtilByteArrayCache.buffer;

            // A byteLen of -1 reads to the end of the current chunk. A byteLen of 0 reads nothing
            // and returns 0.
            cnt = (byteLen == -1) ? inputStream.remainingInChunk() : byteLen;
            while (cnt > 0) {
                chunk = inputStream.remainingInChunk();
                avail = chunk < inputStream.available ? chunk : inputStream.available;
                avail = avail < cnt ? avail : cnt;

                int consumed;
                // Without a target array the bytes are skipped by moving the stream position only,
                // and no characters are counted, so the method returns 0.
                if (c == null) {
                    consumed = avail;
                } else {
                    byte[] data = inputStream.currentBuffer;
                    int startOffset = inputStream.currentPos;

                    // The converter writes at most charLen characters and reports how many bytes
                    // and characters it used. Only the bytes it reports are removed from the
                    // stream, and only its characters advance the output offset and the count.
                    charConverter.convert(data, startOffset, avail, c, offset, charLen, false);
                    consumed = charConverter.bytesConsumed();
                    int endOffset = startOffset + consumed;
                    int leftover = avail - consumed;
                    int chars = charConverter.charsConsumed();
                    offset += chars;
                    charLen -= chars;
                    read += chars;

                }

                // The byte count and the stream's position and availability all move by the bytes
                // the converter consumed, not by avail.
                cnt -= consumed;
                inputStream.currentPos += consumed;
                inputStream.available -= consumed;

                // Same chain rule as readBytes: an exhausted count at an end-of-chain reloads from
                // the next chunk, and a count still owed on an empty buffer triggers a refill.
                if (! ischaining || cnt != 0 || ! inputStream.isEndOfChain) {
                    if (cnt > 0 && inputStream.available == 0) {
                        inputStream.hasAvailableData();
                    }
                } else {
                    inputStream.hasAvailableData();  // get to next chain.
                    cnt = inputStream.remainingInChunk();
                    continue;
                }
            }
            // Closing call with no input and the final flag set, made after the last chunk has
            // been converted.
            charConverter.convert(null, 0, 0, null, 0, 0, true);
        } catch (Exception ioe) {
            // All failures, including ones raised by the converter, become session errors: 7121
            // with the class name when there is no message.
            if (ioe.getMessage() == null) {
                String[] chColl = new String[1];
                chColl[0] = ioe.getClass().toString();

                throw this.session.errorFactory.createError(
                        7121, chColl);
            } else {
                throw this.session.errorFactory.createError(ioe);
            }
        } finally {
            if (charConverter != null) {
                encConverter.releaseCharConverter(charConverter);
            }
        }
        // The total is in characters, which can differ from the number of bytes taken from the
        // stream.
        return read;
    }

    /**
     * Does nothing by default; subclasses may override it to prepare a
     * request before it is sent.
     *
     * @param context the context controlling the request flow
     */
    public void onRequestStart(DrdaReadContext context) throws SQLException
    {
    }

    /**
     * Write the pending request to the output stream.
     *
     * @param context the context controlling the request flow.
     * @param suppressDescribe disables the unicode retry for this request.
     */
    public void sendRequest(DrdaReadContext context, boolean suppressDescribe) throws SQLException
    {
        try {
            // The cursor request flag is cleared before the early return, so it is false after
            // every call.
            this.cursorRequested = false;
            boolean discardData = false;

            DrdaColumn column = null;
            // A reader that is also a DrdaColumn brings its discardData setting. Any other reader
            // uses false.
            if (this instanceof DrdaColumn) {
                column = (DrdaColumn) this;
                discardData = column.discardData;
            }

            // The bidi settings packet is sent only when the connection asked for bidi, uses the
            // extended protocol, and the session supports it.
            boolean tryBiDi = connection.bidiRequested &&
                                connection.extendedProtocol &&
                                session.supportsBiDi;

            // The unicode describe step is attempted only on the first try (retryCount below 1),
            // only with an open result set, only when the data is not being discarded, and only
            // when the caller did not suppress it.
            boolean tryUnicode = connection.unicodeRequested &&
                                connection.extendedProtocol &&
                                resultSetOpen &&
                                !discardData &&
                                (retryCount < 1) &&
                                !suppressDescribe;

            /* if we don't have anything to send, wait till later. */
            if (! needsSend) return;

            // Each packet that has another packet after it is begun with 64 and takes the current
            // id before the id goes up; the last packet is begun with 0. With bidi and unicode
            // both on, the packets get ids 1, 2 and 3.
            short packetID = 1;

            int pos;
            int elen;

            if (tryBiDi) {
                pos = output.beginPacket ((short) 1, (short) 64, packetID++);

                // Each block is opened with beginLengthField and closed with finishLengthField,
                // and writeLengthPrefix then completes the packet begun at pos. Leaving out either
                // close would leave a length unwritten.
                int startPos = output.beginLengthField ((short) 4181);
                /* write bidi parameter settings */
                output.writeShort (5);
                output.writeShort (4487);
                output.writeByte (9);
                output.writeShort (8);
                output.writeShort (6145);
                output.writeInt (-1);
                output.writeShort (8);
                output.writeShort (6403);
                output.writeInt (0);
                output.finishLengthField (startPos);
                output.writeLengthPrefix (pos);
            }

            int bindType = 0;

            if (tryUnicode && ! discardData) {
                pos = output.beginPacket ((short) 1, (short) 64, packetID++);
            } else {
                pos = output.beginPacket ((short) 1, (short) 0, packetID);
            }

            // The main request body wraps the section of sqlda, written as names in extended mode
            // or as a full statement section otherwise.
            elen = output.beginLengthField ((short) 8197);

            if (isExtended) {
                output.writeSectionNames (sqlda);
            } else {
                output.writeStatementSection(sqlda, false, false);
            }

            // From protocol version 7, extendedData saved from an earlier reply is echoed inside
            // the same body. Its 2-byte length counts itself and the 2-byte code, so 10 bytes of
            // data give a length of 14.
            if (session.protocolVersion >= 7 && sqlda.extendedData != null) {
                output.writeShort (sqlda.extendedData.length+4);
                output.writeShort (8539);
                output.writeBytes (sqlda.extendedData);
            }
            output.finishLengthField (elen);
            output.writeLengthPrefix (pos);

            // The unicode trailer is either a second bidi settings block, which differs in one
            // byte and in the final integer, or an empty block. After the empty block the
            // session's sqlCache is cleared and the connection's prepareSequence is incremented.
            if (tryUnicode) {

                if (tryBiDi) {
                    pos = output.beginPacket ((short) 1, (short) 0, packetID);
                    elen = output.beginLengthField ((short) 4181);
                    /* write bidi parameter settings */
                    output.writeShort (5);
                    output.writeShort (4487);
                    output.writeByte (3);
                    output.writeShort (8);
                    output.writeShort (6145);
                    output.writeInt (-1);
                    output.writeShort (8);
                    output.writeShort (6403);
                    output.writeInt (268435456);
                    output.finishLengthField (elen);
                    output.writeLengthPrefix (pos);
                } else {
                    pos = output.beginPacket ((short) 1, (short) 0, packetID);
                    elen = output.beginLengthField ((short) 8206);
                    output.finishLengthField (elen);
                    output.writeLengthPrefix (pos);

                    session.sqlCache.clear ();
                    session.connection.prepareSequence++;
                }
            }
        } catch (Exception e) {
            // On any failure the output is reset before the error is reported. A
            // DRDAProtocolException is converted through the error factory, and any other
            // exception is rethrown as an SQLException.
            try {
                output.reset();
            } catch (DRDAProtocolException _eat) {}
            if (e instanceof DRDAProtocolException) {
                throw session.errorFactory.createError(e);
            } else {
                throw (SQLException) e;
            }
        }
        // Cleared only after every packet has been written, so a request that failed part-way is
        // still marked as waiting to be sent.
        needsSend = false;
    }

    /**
     * Send requests and read replies until the requested number of bytes
     * has been copied into the buffer.
     *
     * @param context the context controlling the request flow.
     */
    public final void readFully(byte[] buffer, int offset, int count, DrdaReadContext context) throws SQLException, DRDAProtocolException
    {
        int partial = 0;
        int total = 0;

        // Each pass runs a full request cycle: the subclass hook, then finishRequest, then
        // processReplies, which throws any pending error. It then copies the smaller of the bytes
        // still wanted and the bytes left in the current chunk. For example, 100 wanted with 40 in
        // the chunk copies 40 and loops again for 60.
        while (count > 0) {

            onRequestStart(context);

            finishRequest();

            processReplies(context);

            int remaining = inputStream.remainingInChunk();

            int size = count < remaining ? count : remaining;
            if (size > 0) {
                // The stream may deliver fewer bytes than size, so offset and count move by what
                // was actually retrieved.
                int retrieved = inputStream.readBytes(buffer, offset, size);
                offset += retrieved;
                count -= retrieved;
            }
        }
    }

    /**
     * Finish the transmission of a request to the server.
     */
    public void finishRequest() throws SQLException
    {
        try {
            // The connection must be claimed before flushing, so that another reader's unread
            // reply is secured first. The first replies are read once the request has gone out.
            claimConnection();
            output.flush();
            inputStream.fillBufferAndSetState();
        } catch (SQLException sqe) {
            /*
            ** Just propagate SQLExceptions upward.
            */
            throw sqe;
        } catch (Exception e) {
            // The output is reset before a non-SQL failure is wrapped, so the next request does
            // not start with part of this one. SQLExceptions skip this and pass through unchanged.
            try {
                output.reset();
            } catch (DRDAProtocolException _eat) {}
            throw session.errorFactory.createError(e);
        }
    }

    /**
     * Reset the error state of this input reader.
     */
    public void reset()
    {
        // Only the error state is cleared. state, updateCount, needsSend and the other flags are
        // left as the last replies set them.
        pendingError = null;
        errorCount = 0;

        inCloseMode = false;
    }

    /**
     * Make this reader's input stream the active one of the session.
     * If another reader is active and has no buffered compressed data,
     * the rest of its record is copied out first.
     */
    protected void claimConnection()
        throws SQLException
    {
        try {
            // session.session records which reader's stream currently owns the connection, and
            // null means none does. Nothing is copied when this reader already owns it.
            if (session.session != null) {
                if (session.session != inputStream) {
                    // Another owner keeps its pending record only by copying the rest of it out,
                    // unless it already has compressed data buffered. If the copy returns false or
                    // throws anything, the result is error 6091, and this reader does not take
                    // over.
                    if (! session.session.hasBufferedCompressedData()) {
                        int copied = 0;
                        boolean recordCopied;

                        try {
                            recordCopied = session.session.copyRestOfRecord();
                        } catch (Exception _discard) {
                            throw session.errorFactory.createError(6091);
                        }

                        if (! recordCopied) {
                            throw session.errorFactory.createError(6091);
                        }
                    }
                }
            }

            // The stream is made ready for the replies of the request about to be sent; they are
            // read once it has gone out.
            inputStream.resetStream();

            // Set only after the reset succeeds, so a failure keeps the previous owner.
            session.session = inputStream;

        } catch (DRDAProtocolException ddr) {
            // Only DRDAProtocolExceptions from the stream calls reach here; failures of the record
            // copy have already become error 6091.
            throw session.errorFactory.createError(ddr);
        }
    }

    /**
     * Process all of the replies generated by the last request.
     *
     * @param context the context receiving warnings from the replies.
     */
    public void processReplies(DrdaReadContext context) throws SQLException
    {
        int code;

        // Reset on every call, so an earlier false from handleReply does not stop this batch
        // before it starts.
        hasMore = true;

        try {
            while (hasMore) {
                // Processing stops when fewer than 4 bytes are buffered, fewer than 4 remain in
                // the chunk, and no further chunks exist; a reply header needs 4 bytes. For
                // example, 2 bytes buffered, 2 in the chunk and no more chunks end the loop.
                if (inputStream.available < 4 && inputStream.remainingInChunk() < 4 && ! inputStream.hasMoreChunks) {
                    hasMore = false;

                    // At the end of input, a reader in state 3 that was expecting rows just drops
                    // that expectation and keeps state 3. Otherwise, state becomes 1 unless a
                    // request is still waiting to be sent.
                    if (expectingRows && state == 3) {
                        expectingRows = false;
                    } else if (! needsSend) {
                        state = 1;
                    }
                    continue;
                }
                // readDssHeader returns the reply's code point and leaves its length in
                // commandLength. Every handler treats length - 4 as the body size.
                code = inputStream.readDssHeader();
                hasMore = handleReply(inputStream.commandLength, code, context);
            }
        } catch (DRDAProtocolException ddr) {
            // A stream failure becomes an SQLException, but the finally block below still runs.
            throw session.errorFactory.createError(ddr);
        } finally {
            /*
             * Raise any pending errors
             */
            if (pendingError != null) {
                // A pending error is thrown from the finally block on every exit. Under Java's
                // rules it replaces any exception raised in the loop. It is not cleared here, so
                // it stays set until reset is called.
                throw pendingError;
            }
        }
    }

    /**
     * Handle a single reply.
     *
     * @param length the length of the reply
     * @param code   the code point of the reply
     * @param context the context receiving warnings
     * @return true if more replies can be processed.
     */
    public boolean handleReply(int length, int code, DrdaReadContext context) throws SQLException
    {
        try {
            switch (code) {
                // The body is a run of 6-byte entries: 2 skipped bytes, a parameter code and a
                // CCSID. A nonzero CCSID replaces one of the session's three alternate converters,
                // looked up by its decimal text. A length of 22 leaves 18 body bytes, which hold
                // three entries.
                case 53:
                    {
                        int remaining = length - 4;
                        do {
                            inputStream.skipBytes(2);
                            short paramCode = inputStream.readShort();
                            short ccsid = inputStream.readShort();
                            remaining -= 6;
                            switch (paramCode) {
                                case 4508:
                                    if (ccsid != 0) {
                                        session.sbcsConverterAlt = session.converterRegistry.getConverter(Integer.toString(ccsid));
                                    }
                                    break;
                                case 4509:
                                    if (ccsid != 0) {
                                        session.dbcsConverterAlt = session.converterRegistry.getConverter(Integer.toString(ccsid));
                                    }
                                    break;
                                case 4510:
                                    if (ccsid != 0) {
                                        session.mixedConverterAlt = session.converterRegistry.getConverter(Integer.toString(ccsid));
                                    }
                                    break;
                                default:
                                    break;
                            }
                        } while (remaining > 0);
                        return true;
                    }
                // These replies carry nothing this reader uses; their bodies are skipped and
                // processing continues.
                case 4420:
                case 4683:
                case 8466:
                case 8467:
                case 8523:
                case 8528:
                case 8543:
                case 8728:
                    inputStream.skipBytes(length-4);
                    return true;

                case 4425:
                    // Only two bytes are read from this reply's body.
                    pendingSize = inputStream.readShort();
                    return true;

                case 4435:
                    // Kept in a field so the error-building replies below can use it: any non-null
                    // tokenText, even from an earlier reply, selects their token-bearing error.
                    tokenText = inputStream.readStringOfLength(length-4);
                    return true;

                // These replies carry no parameters that are read. Each sets a fixed error code
                // and overwrites any error already pending.
                case 4624:
                    inputStream.skipBytes(length-4);
                    pendingError = session.errorFactory.createError(7006);
                    return true;

                case 4632:
                    inputStream.skipBytes(length-4);
                    pendingError = session.errorFactory.createError(7005);
                    return true;

                case 4636:
                    inputStream.skipBytes(length-4);
                    pendingError = session.errorFactory.createError(7002);
                    return true;

                // Parameters each start with a 2-byte length that counts the 4-byte parameter
                // header, then a 2-byte code. For example, a 9-byte body holding one parameter of
                // length 9 with code 4435 drops to 5 after the header, reads a 5-character token,
                // and ends at 0.
                case 4658:
                    {
                        int unprocessed = length - 4;
                        String[] params = new String[2];
                        do {
                            int paramLength = inputStream.readShort();
                            checkParamLength(paramLength, unprocessed, code);
                            short opcode = inputStream.readShort();
                            paramLength -= 4;
                            unprocessed -= 4;
                            switch (opcode) {
                                case 4415:
                                    params[0] = converter.getCodepageName((int) inputStream.readByte());
                                    break;
                                case 4435:
                                    tokenText = inputStream.readStringOfLength(paramLength);
                                    params[1] = tokenText;
                                    break;
                                default:
                                    inputStream.skipBytes(paramLength);
                                    break;
                            }
                            unprocessed -= paramLength;
                        } while (unprocessed > 0);
                        // Error 7123 is used when token text has been seen, otherwise 7001. Either
                        // one replaces any earlier pending error.
                        if (tokenText != null) {
                            pendingError = session.errorFactory.createError(7123, params);
                            return true;
                        }
                        pendingError = session.errorFactory.createError(7001, params);
                        return true;
                    }

                // Same parameter layout. The two parameters wanted fill the two message arguments,
                // others are skipped, and error 7009 becomes the pending error.
                case 4659:
                    {
                        int unprocessedLen = length-4;
                        String[] args = new String[2];
                        do {
                            int paramLength = inputStream.readShort();
                            checkParamLength(paramLength, unprocessedLen, code);
                            short codePoint = inputStream.readShort();
                            paramLength -= 4;
                            unprocessedLen -= 4;
                            switch (codePoint) {
                                case 4397:
                                    args[0] = inputStream.readStringOfLength(paramLength);
                                    break;
                                case 4435:
                                    args[1] = inputStream.readStringOfLength(paramLength);
                                    break;
                                default:
                                    inputStream.skipBytes(paramLength);
                                    break;
                            }
                            unprocessedLen -= paramLength;
                        } while (unprocessedLen > 0);
                        pendingError = session.errorFactory.createError(7009, args);
                        return true;
                    }

                // Same layout and token rule as the earlier parameter replies, choosing error 7122
                // when token text is present and 7007 otherwise.
                case 4677:
                    {
                        int unprocessed = length - 4;
                        String[] params = new String[2];
                        do {
                            int paramLength = inputStream.readShort();
                            checkParamLength(paramLength, unprocessed, code);
                            short codePoint = inputStream.readShort();
                            paramLength -= 4;
                            unprocessed -= 4;
                            switch (codePoint) {
                                case 4415:
                                    params[0] = converter.getCodepageName ((int) inputStream.readByte());
                                    break;
                                case 4435:
                                    tokenText = inputStream.readStringOfLength(paramLength);
                                    params[1] = tokenText;
                                    break;
                                default:
                                    inputStream.skipBytes (paramLength);
                                    break;
                            }
                            unprocessed -= paramLength;
                        } while (unprocessed > 0);
                        if (tokenText != null) {
                            pendingError = session.errorFactory.createError(7122, params);
                            return true;
                        }
                        pendingError = session.errorFactory.createError(7007, params);
                        return true;
                    }

                // Nothing is read, so no body bytes are consumed for this reply.
                case 4680:
                    return true;

                // Parameter 12 becomes ", " followed by the hex form of a short, so 0x1A2B gives
                // ", 1a2b". Parameter 4426 is a one-byte reason that picks the message text; a
                // reason with no case of its own, such as 28, gets the default text.
                case 4684:
                    {
                        int unprocessed = length - 4;
                        String[] params = new String[2];
                        do {
                            int paramLength = inputStream.readShort();
                            checkParamLength(paramLength, unprocessed, code);
                            short codePoint = inputStream.readShort();
                            unprocessed -= 4;
                            paramLength -= 4;
                            switch (codePoint) {
                                case 12:
                                    params[1] = ", " + Integer.toHexString(inputStream.readShort());
                                    break;
                                case 4425:
                                    inputStream.skipBytes(paramLength);
                                    break;
                                case 4426:
                                    switch (inputStream.readByte()) {
                                        case 1:
                                        case 2:
                                        case 3:
                                        case 4:
                                        case 5:
                                        case 6:
                                            params[0] = session.errorFactory.getResources().getMessages().getMessage(7043, null);
                                            break;
                                        case 7:
                                        case 8:
                                        case 9:
                                        case 10:
                                        case 11:
                                            // For reasons 7 to 11 on a server whose product id is
                                            // QDB2 or QAS, ignoring case, error 7085 is set at
                                            // once and no reason text is stored.
                                            if (session.serverProductId != null && (session.serverProductId.equalsIgnoreCase("QDB2")
                                                    || session.serverProductId.equalsIgnoreCase("QAS"))) {
                                                pendingError = session.errorFactory.createError(7085);
                                                break;
                                            }
                                            params[0] = session.errorFactory.getResources().getMessages().getMessage(7044, null);
                                            break;
                                        case 12:
                                            params[0] = session.errorFactory.getResources().getMessages().getMessage(7045, null);
                                            break;
                                        case 13:
                                            params[0] = session.errorFactory.getResources().getMessages().getMessage(7046, null);
                                            break;
                                        case 14:
                                            params[0] = session.errorFactory.getResources().getMessages().getMessage(7047, null);
                                            break;
                                        case 15:
                                            params[0] = session.errorFactory.getResources().getMessages().getMessage(7048, null);
                                            break;
                                        case 16:
                                            params[0] = session.errorFactory.getResources().getMessages().getMessage(7049, null);
                                            break;
                                        case 17:
                                            params[0] = session.errorFactory.getResources().getMessages().getMessage(7050, null);
                                            break;
                                        case 18:
                                            params[0] = session.errorFactory.getResources().getMessages().getMessage(7051, null);
                                            break;
                                        case 19:
                                            params[0] = session.errorFactory.getResources().getMessages().getMessage(7052, null);
                                            break;
                                        case 20:
                                            params[0] = session.errorFactory.getResources().getMessages().getMessage(7053, null);
                                            break;
                                        case 21:
                                            params[0] = session.errorFactory.getResources().getMessages().getMessage(7054, null);
                                            break;
                                        case 22:
                                            params[0] = session.errorFactory.getResources().getMessages().getMessage(7055, null);
                                            break;
                                        case 23:
                                            params[0] = session.errorFactory.getResources().getMessages().getMessage(7056, null);
                                            break;
                                        case 24:
                                            params[0] = session.errorFactory.getResources().getMessages().getMessage(7057, null);
                                            break;
                                        case 25:
                                            params[0] = session.errorFactory.getResources().getMessages().getMessage(7058, null);
                                            break;
                                        case 26:
                                            params[0] = session.errorFactory.getResources().getMessages().getMessage(7059, null);
                                            break;
                                        case 27:
                                            params[0] = session.errorFactory.getResources().getMessages().getMessage(7060, null);
                                            break;
                                        case 29:
                                            params[0] = session.errorFactory.getResources().getMessages().getMessage(7061, null);
                                            break;
                                        default:
                                            params[0] = session.errorFactory.getResources().getMessages().getMessage(7062, null);
                                            break;
                                    }
                                    break;
                                default:
                                    inputStream.skipBytes(paramLength);
                                    break;
                            }
                            unprocessed -= paramLength;
                        } while (unprocessed > 0);
                        // The general connect error with SQLSTATE 08001 is used only when nothing
                        // is pending yet, including errors left by earlier replies in this batch.
                        if (pendingError == null) {
                            pendingError = session.errorFactory.createError(7010, params, "08001");
                        }
                        return true;
                    }

                case 4688:
                    inputStream.skipBytes(length-4);
                    pendingError = session.errorFactory.createError(7004);
                    return true;

                // Parameter 12 is read as a short and turned into a codepage name for error 7008;
                // other parameters are skipped.
                case 4689:
                    {
                        int leftover = length - 4;
                        String[] params = new String[1];
                        do {
                            int paramLength = inputStream.readShort();
                            checkParamLength(paramLength, leftover, code);
                            short codePoint = inputStream.readShort();
                            paramLength -= 4;
                            leftover -= 4;
                            switch (codePoint) {
                                case 12:
                                    params[0] = converter.getCodepageName(inputStream.readShort());
                                    break;
                                default:
                                    inputStream.skipBytes(paramLength);
                                    break;
                            }
                            leftover -= paramLength;
                        } while (leftover > 0);
                        pendingError = session.errorFactory.createError(7008, params);
                        return true;
                    }

                // The remaining length is reduced inside each branch: by 2 after the short is read
                // for code 12, and by the parameter length when a parameter is skipped.
                case 4690:
                    {
                        int leftover = length - 4;
                        String[] params = new String[1];
                        do {
                            int paramLength = inputStream.readShort();
                            checkParamLength(paramLength, leftover, code);
                            short codePoint = inputStream.readShort();
                            paramLength -=4;
                            leftover -= 4;
                            switch (codePoint) {
                                case 12:
                                    params[0] = converter.getCodepageName(inputStream.readShort());
                                    leftover -= 2;
                                    break;
                                default:
                                    inputStream.skipBytes(paramLength);
                                    leftover -= paramLength;
                                    break;
                            }
                        } while (leftover > 0);
                        pendingError = session.errorFactory.createError(7012, params);
                        return true;
                    }

                case 4691:
                    inputStream.skipBytes(length-4);
                    pendingError = session.errorFactory.createError(7034);
                    return true;

                // Same parameter handling as the other token-bearing replies, giving error 7124
                // with token text and 7003 without.
                case 4692:
                    {
                        int unprocessed = length - 4;
                        String[] params = new String[2];
                        do {
                            int paramLength = inputStream.readShort();
                            checkParamLength(paramLength, unprocessed, code);
                            short codePoint = inputStream.readShort();
                            paramLength -= 4;
                            unprocessed -= 4;
                            switch (codePoint) {
                                case 4415:
                                    params[0] = converter.getCodepageName ((int) inputStream.readByte());
                                    break;
                                case 4435:
                                    tokenText = inputStream.readStringOfLength(paramLength);
                                    params[1] = tokenText;
                                    break;
                                default:
                                    inputStream.skipBytes (paramLength);
                                    break;
                            }
                            unprocessed -= paramLength;
                        } while (unprocessed > 0);
                        if (tokenText != null) {
                            pendingError = session.errorFactory.createError(7124, params);
                            return true;
                        }
                        pendingError = session.errorFactory.createError(7003, params);
                        return true;
                    }

                case 4703:
                    inputStream.skipBytes(length-4);
                    pendingError = session.errorFactory.createError(7011);
                    return true;

                case 5228:
                    // For these two length values the body is skipped with the extended length or
                    // the rest of the chain rather than length - 4.
                    if (length == 32776) {
                        inputStream.skipBytes(inputStream.extraDataLength);
                        return true;
                    }
                    if (length == 32772) {
                        inputStream.skipRemainingChunks();
                        return true;
                    }
                    inputStream.skipBytes(length-4);
                    return true;

                // The body is one 4-byte value. A value of 0 is accepted. A value of 99 adds
                // warning 7111 to the connection's own read context, not the one passed in. Any
                // other value, for example 5, is thrown at once as error 7089 with "5" as its
                // argument.
                case 6404:
                    {
                        int value = inputStream.readInt();
                        if (value == 99) {
                            ((DrdaCodecSettings) session.connection).readContext.addWarning(7111);
                            return true;
                        }
                        if (value != 0) {
                            String[] params = new String[1];
                            params[0] = Integer.toString(value);
                            throw session.errorFactory.createError(7089, params);
                        }
                        return true;
                    }

                case 8464:
                    inputStream.skipBytes(length-4);
                    return true;

                // A length below 4 cannot hold the header and is rejected. Otherwise the existing
                // array is reused when its size matches the body, and sendRequest sends its
                // contents back in the next request.
                case 8539:
                    {
                        if (length < 4) {
                            throw session.errorFactory.createError(7013, new String[] { converter.getCodepageName(code) });
                        }
                        if (sqlda.extendedData == null || sqlda.extendedData.length != length - 4) {
                            sqlda.extendedData = new byte[length - 4];
                        }
                        inputStream.readBytes(sqlda.extendedData, 0, length - 4);
                        return true;
                    }

                // The database name is upper-cased into the message, and SQLSTATE 08000 is
                // attached.
                case 8707:
                    {
                        inputStream.skipBytes (length-4);
                        String[] params = new String[]{ connection.databaseName.toUpperCase() };
                        pendingError = session.errorFactory.createError(7035, params, "08000");
                        return true;
                    }

                case 8708:
                case 8730:
                    {
                        inputStream.skipBytes (length-4);
                        String[] params = new String[] {connection.databaseName.toUpperCase()};
                        pendingError = session.errorFactory.createError(7036, params , "08000");
                        return true;
                    }

                case 8714:
                    inputStream.skipBytes(length-4);
                    pendingError = session.errorFactory.createError(7071);
                    return true;

                // Besides choosing error 7125 or 7064 by the token rule, this reply turns on close
                // mode, which changes how readSqlca chains the next error.
                case 8717:
                    {
                        int unprocessed = length - 4;
                        String[] params = new String[2];
                        do {
                            int paramLength = inputStream.readShort();
                            checkParamLength(paramLength, unprocessed, code);
                            short codePoint = inputStream.readShort();
                            paramLength -= 4;
                            unprocessed -= 4;
                            switch (codePoint) {
                                case 4415:
                                    params[0] = converter.getCodepageName ((int) inputStream.readByte());
                                    break;
                                case 4435:
                                    tokenText = inputStream.readStringOfLength(paramLength);
                                    params[1] = tokenText;
                                    break;
                                default:
                                    inputStream.skipBytes (paramLength);
                                    break;
                            }
                            unprocessed -= paramLength;
                        } while (unprocessed > 0);
                        if (tokenText != null) {
                            pendingError = session.errorFactory.createError(7125, params);
                        } else {
                            pendingError = session.errorFactory.createError(7064, params);
                        }
                        inCloseMode = true;
                        return true;
                    }

                case 8718:
                    inputStream.skipBytes(length-4);
                    pendingError = session.errorFactory.createError(7063);
                    return true;

                case 8721:
                    {
                        inputStream.skipBytes(length-4);
                        String[] params = new String[] {connection.databaseName.toUpperCase()};
                        pendingError = session.errorFactory.createError(7015, params, "08000");
                        return true;
                    }

                case 8723:
                    inputStream.skipBytes(length-4);
                    return true;

                case 8733:
                    inputStream.skipBytes(length-4);
                    return true;

                // Parameter 8515 holds one byte: 1 gives SQLSTATE 2D528 and any other value 2D529,
                // both with code -426. If that parameter is missing, the error is built with code
                // 0 and a null state.
                case 8741:
                    {
                        String sqlState = null;
                        int errorCode = 0;
                        int unprocessed = length - 4;
                        do {
                            int paramLength = inputStream.readShort();
                            checkParamLength(paramLength, unprocessed, code);
                            short codePoint = inputStream.readShort();
                            paramLength -= 4;
                            unprocessed -= 4;
                            switch (codePoint) {
                                case 8515:
                                    if (inputStream.readByte() == 1) {
                                        sqlState = "2D528";
                                        errorCode = -426;
                                        break;
                                    }
                                    sqlState = "2D529";
                                    errorCode = -426;
                                    break;
                                default:
                                    inputStream.skipBytes(paramLength);
                                    break;
                            }
                            unprocessed -= paramLength;
                        } while (unprocessed > 0);
                        pendingError = session.errorFactory.createError(errorCode, (String[]) null, sqlState, errorCode);
                        return true;
                    }

                // readSqlca consumes the SQLCA. Unless keepOpen is set, the request then counts as
                // answered.
                case 9224:
                    readSqlca(context);
                    if (!keepOpen) {
                        needsSend = false;
                    }

                    // With no rows pending and a nonzero update count, the reader moves to state
                    // 3, and processing continues only if readSqlca marked rows as expected. For
                    // example, an update count of 5 with expectingRows false ends the loop.
                    if (pendingRows == 0 && updateCount != 0) {
                        state = 3;
                        return expectingRows;
                    }
                    return true;

                default:
                    {
                        // An unrecognised reply is skipped and reported as error 7013 naming its
                        // code. It is chained after any pending error rather than replacing it,
                        // and the break ends processing by returning false.
                        inputStream.skipBytes(length-4);
                        final String[] params = new String[] { converter.getCodepageName(code) };
                        if (pendingError != null) {
                            SQLException next = session.errorFactory.createError(7013, params);
                            pendingError.setNextException(next);
                        } else {
                            pendingError = session.errorFactory.createError(7013, params);
                        }
                        break;
                    }
            }
            /*
             * Unknown replies stop the processing.
             */
            return false;
        } catch (DRDAProtocolException re) {
            // Stream failures inside any handler become SQLExceptions through the error factory.
            throw session.errorFactory.createError(re);
        }
    }
    
    /**
     * Check that a parameter length lies within the rest of its reply.
     */
    private void checkParamLength(int paramLength, int unprocessed, int code) throws SQLException
    {
        // A parameter must cover at least its own 4-byte header and fit in what is left of the
        // reply. A length of 3, or a length of 12 with 10 left, raises error 7013.
        if (paramLength < 4 || paramLength > unprocessed) {
            throw session.errorFactory.createError(7013, new String[] { converter.getCodepageName(code) });
        }
    }

    /**
     * Claim the connection, ignoring any failure.
     */
    public void releaseQuietly ()
    {
        // Claims the connection and fills the input buffer like finishRequest, but without
        // flushing output; an SQLException from either step is dropped.
        try {
            claimConnection();
            inputStream.fillBufferAndSetState();
        } catch (SQLException sqe) {
            // fall through
        }
    }

    /**
     * Read the contents of an SQLCA, recording its warnings in the
     * context and its errors as the pending error.
     */
    public final void readSqlca(DrdaReadContext context) throws DRDAProtocolException
    {
        try {
            // A first byte of 255 means no SQLCA body follows. The only effect then is that
            // closeOnEnd sets the update count to 1.
            if ((inputStream.readByte() & 0xFF) == 255) {
                if (closeOnEnd) {
                    updateCount = 1;
                }
            } else {
                // When the session's ebcdicFlag is off, the integers that follow are read with
                // bigEndian cleared. The flag is set back before the length fields and on a normal
                // exit.
                if (! session.ebcdicFlag) {
                    inputStream.bigEndian = false;
                }

                // sqlStateBytes is overwritten in place, so it always reflects the SQLCA read most
                // recently.
                sqlCode = inputStream.readInt();
                inputStream.readBytes(sqlStateBytes, 0, 5);

                inputStream.skipBytes(8);

                // The detail part, with the counts and message tokens, is read only when this
                // second byte is not 255.
                if ((inputStream.readByte() & 0xFF) != 255) {
                    // Below protocol version 7, 18 more bytes come before the count field. From
                    // version 7, a big-endian length-prefixed block follows the fixed fields and
                    // is skipped.
                    if (session.protocolVersion < 7) {
                        inputStream.skipBytes(18);
                    }

                    int sqlCount = inputStream.readInt();
                    inputStream.skipBytes(4);

                    int upd = inputStream.readInt();
                    inputStream.skipBytes(23);

                    if (session.protocolVersion >= 7) {
                        inputStream.bigEndian = true;
                        short length = inputStream.readShort();
                        inputStream.skipBytes(length);
                    }

                    columnCount = sqlCount;
                    describeSeen = true;

                    // Values of -1 or more are taken as the update count and move the reader to
                    // state 3 with rows expected; -2 or less leaves the previous count in place.
                    if (upd >= -1) {
                        updateCount = upd;
                        state = 3;
                        expectingRows = true;
                    }
                    inputStream.bigEndian = true;

                    /*
                     * The message tokens are kept as bytes and decoded
                     * only when needed.
                     */
                    short cs = inputStream.readShort();

                    // A nonzero first length means the tokens use the session's mixed converter,
                    // and the 2-byte second length after them is skipped; errors while reading the
                    // tokens are ignored. Otherwise, the second length gives tokens decoded with
                    // the single-byte converter.
                    if (cs != 0) {
                        encoding = session.mixedConverter;
                        messageBytes = new byte[cs];

                        try {
                            inputStream.readBytes(messageBytes, 0, cs);
                        } catch (Exception _eat) {
                        }
                        inputStream.skipBytes(2);
                    } else {
                        encoding = session.sbcsConverter;
                        cs = inputStream.readShort();
                        if (cs != 0) {
                            messageBytes = new byte[cs];
                            inputStream.readBytes(messageBytes, 0, cs);
                        }
                    }
                }

                // The extra byte is read only from protocol version 7, because the condition
                // short-circuits. A value other than 255 on a non-negative sqlCode records error
                // 7087.
                if (session.protocolVersion >= 7 && (inputStream.readByte() & 0xFF) != 255 && sqlCode >= 0) {
                    pendingError = session.errorFactory.createError(7087);
                }
                // Positive codes are warnings. Code 100 may end the request: needsSend is cleared
                // unless the session supports the alternate level or the connection keeps cursors
                // open. Code 802 records both an error and a warning; other codes add a warning
                // without message tokens.
                if (sqlCode > 0) {
                    switch (sqlCode) {
                        case 100:
                            if (!session.supportsLevelEightAlt() && !connection.keepCursorsOpen) {
                                needsSend = false;
                            }
                            keepOpen = false;
                            break;
                        case 20:
                            hasServerError = true;
                            context.addWarning(sqlCode,
                                    converter.decodeStrings(messageBytes, 18,(short) 255, encoding),
                                    session.sbcsConverter.decode(sqlStateBytes, 0, 5),
                                    sqlCode);
                            break;
                        case 802:
                            pendingError = session.errorFactory.createError(sqlCode,
                                    converter.decodeStrings(messageBytes, 18, (short) 255, encoding),
                                    session.sbcsConverter.decode(sqlStateBytes, 0, 5), sqlCode);

                            hasServerError = true;
                            context.addWarning(sqlCode,
                                    converter.decodeStrings(messageBytes, 18, (short) 255, encoding),
                                    session.sbcsConverter.decode(sqlStateBytes, 0, 5), sqlCode);
                            break;
                        default:
                            hasServerError = true;
                            context.addWarning(sqlCode, session.sbcsConverter.decode(sqlStateBytes, 0, 5), sqlCode);
                            break;
                    }
                } else if (sqlCode < 0 && sqlCode != -501) {
                    String state = session.sbcsConverter.decode(sqlStateBytes, 0, 5);
                    String[] argv = null;
                    try {
                        argv = converter.decodeStrings(messageBytes, 18, (short) 255, encoding);
                    } catch (Exception _discard) {}

                    SQLException ec = null;

                    // Some SQLSTATE and code pairs map to driver errors. For example, 57014 with
                    // -952 becomes cancellation error 6078 with HY008. Pairs that do not match
                    // keep the server's own code.
                    if (state.equalsIgnoreCase("42601")) {
                        if (sqlCode == -7) {
                            if (argv != null && argv[0].equalsIgnoreCase("\n")) {
                                ec = session.errorFactory.createError(7086, argv, state, sqlCode);
                           }
                        }
                    } else if (state.equalsIgnoreCase("57014")) {
                        // Statement cancelled
                        if (sqlCode == -952) {
                            ec = session.errorFactory.createError(6078, "HY008");
                        }
                    } else if (state.equalsIgnoreCase("57011")) {
                        if (sqlCode == -954) {
                            ec = session.errorFactory.createError(7105, argv, state, sqlCode);
                        } else if (sqlCode == -964) {
                            ec = session.errorFactory.createError(7104, argv, state, sqlCode);
                        }
                    } else if (state.equalsIgnoreCase("55006") && sqlCode == -950) {
                        ec = session.errorFactory.createError(7110, argv, state, sqlCode);
                    }
                    // For -440 the error always keeps the server's code. When the first token is
                    // "procedure", ignoring case, it is replaced by the second token.
                    if (sqlCode == -440) {
                        if (argv != null && argv[0].equalsIgnoreCase("procedure")) {
                            argv[0] = argv[1];
                        }
                        ec = session.errorFactory.createError(sqlCode, argv, state, sqlCode);
                    } else if (ec == null) {
                        ec = session.errorFactory.createError(sqlCode, argv, state, sqlCode);
                    }

                    /*
                     * The first error becomes the pending error; later ones
                     * are chained to it.
                     */
                    if (pendingError == null) {
                        pendingError = ec;
                    } else {
                        // Later errors with code -514 or -518, or with SQLSTATE 26501 or 07003,
                        // are not chained but are still counted.
                        if ((ec.getErrorCode() != -514) && (!ec.getSQLState().equalsIgnoreCase("26501")) &&
                                ec.getErrorCode() != -518 &&
                                !ec.getSQLState().equalsIgnoreCase("07003")) {
                            // In close mode, pendingError is replaced by a new 7064 error with
                            // SQLSTATE 40001 and code -911 before the new error is chained to it,
                            // and the mode is cleared.
                            if (inCloseMode) {
                                pendingError = session.errorFactory.createError(7064, (String[])null, "40001", -911);
                                inCloseMode = false;
                            }
                            pendingError.setNextException(ec);
                        }
                    }
                    // Counts every negative SQLCA except -501, including the ones left out of the
                    // chain.
                    errorCount++;
                }
            }
            // Restores big-endian reading for the next reply whenever the SQLCA was parsed without
            // an exception.
            inputStream.bigEndian = true;
        } catch (SQLException sqe) {
            // An SQLException raised while building an error or warning becomes the pending error
            // instead of propagating. A DRDAProtocolException still reaches the caller.
            pendingError = sqe;
        }
    }
}
