/*
 * Reads, writes, measures, truncates, searches and frees a server-side LOB named by a LobLocator,
 * by sending lob operation requests over the connection's NetSession. Each request follows the
 * same order: build an ExecuteMessage with an operation code, append, send, receive, read the
 * StatusMessage reply, and throw serverError 6001 on a non-zero error code. Many operations then
 * store the returned bindData back into the locator. Length and a prefetched first chunk are
 * cached in fields; writes and truncation clear both. Temporary lobs get server storage lazily on
 * first read, may not be written or truncated here, and are released by free only once created.
 */
package com.dalretec.jdbc.oracle;

import com.dalretec.jdbc.oracle.net8.RowDataMessage;
import com.dalretec.jdbc.oracle.net8.ExecuteMessage;
import com.dalretec.jdbc.oracle.net8.NetSession;
import com.dalretec.jdbc.oracle.net8.StatusMessage;
import com.dalretec.jdbc.mysqlbase.BlobSource;
import com.dalretec.jdbc.oraclebase.BaseLob;
import com.dalretec.jdbc.oraclebase.OracleConnection;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.CallableStatement;
import java.sql.SQLException;

/**
 * A reader/writer for an Oracle lob stream
 */
public class OracleLobStream extends BlobSource {
    private static String footprint = "$Revision: #14 $";

    // The lob locator
    LobLocator locator;

    // the implemented connection
    private OracleImplConnection connection = null;

    // the temporary flag
    // specifies if a lob is temporary
    private boolean temporary = false;

    // the dirty flag
    // set once the temporary lob has been created on the server
    private boolean dirty = false;

    // the length
    private long length = 0;

    // is the length known
    private boolean lengthKnown = false;

    // the bind parameter array
    private BindParameterArray batchBuffer = null;

    // the cached length
    private int cachedLength;

    // the cache buffer
    private byte[] cacheBuffer;

    // the prefetchInfo
    private OracleLob2 prefetchInfo;

    /**
     * Constructor
     * @param connection the associated connection
     */
    public OracleLobStream(LobLocator locator,
                           OracleImplConnection connection,
                           boolean temporary,
                           OracleLob2 prefetchInfo) {
        // the super class keeps the connection's exception factory
        super(((OracleConnection) connection).exceptions);
        this.temporary = temporary;
        // the initialization
        lengthKnown = false;
        dirty = false;
        // save the connection
        this.connection = connection;
        this.locator = locator;
        this.cachedLength = -1;
        this.prefetchInfo = prefetchInfo;

        // Prefetch info supplies a known length (a negative offset means unknown) and the first
        // chunk of data; with chunkLength 4000, cacheBuffer then holds lob bytes 1 to 4000, which
        // readBytes serves without a server round trip.
        if (prefetchInfo != null){
            // Save length as well, if we have it; a negative length is unknown
            if (prefetchInfo.offset >= 0) {
                length = prefetchInfo.offset;
                lengthKnown = true;
            }

            cachedLength = prefetchInfo.chunkLength;
            if (cachedLength > 0) {
                // cacheBuffer is still null here, so a fresh array of chunkLength bytes is
                // allocated and the chunk is copied into it rather than shared with prefetchInfo.
                if (cacheBuffer == null || cacheBuffer.length < cachedLength)
                    cacheBuffer = new byte[cachedLength];

                System.arraycopy (prefetchInfo.chunkBuffer, 0,
                    cacheBuffer, 0, cachedLength);
            }
        }
    }

    /**
     * Constructs lob stream and creates temporary BLOB/CLOB.
     * If <code>data</code> is not <code>null</code>, add it to the created LOB.
     */
    public OracleLobStream(BindContext accessor, BaseLob source, byte[] data) throws SQLException {
        // This constructor always leaves temporary false, so writeBytes accepts the writes below
        // and free later releases the locator's descriptor rather than a temporary lob.
        super(accessor.connection.context.errors);

        connection = accessor.connection;
        NetSession session = connection.netSession;
        // create the temporary lob on the server
        byte[] oflag = new byte[86];
        // The 86-byte buffer is sent as the locator of the create request. prim.bindData, as it is
        // after the response has been read, becomes the new LobLocator.
        oflag[1] = 84;
        // Operation 272 creates the lob; the ExecuteMessage fields set below carry the create
        // request's parameters and are sent as they are.
        ExecuteMessage prim = connection.newLobOperation();
        prim.init(272, connection, oflag, oflag.length);
        prim.bindSize = 10;
        prim.cursorId = 1;
        prim.rowCount = 113;
        prim.fetchEnabled = true;
        prim.scn = 2;
        prim.arrayCounts = new int[1];
        prim.arrayCounts[0] = 0;
        session.append(prim);
        session.send();
        session.receive();
        StatusMessage rpc = connection.newRpcResponse();
        connection.readResponse(prim, rpc);
        if( rpc.errorCode != 0 ){
            String msgpat[] = {rpc.message};
            throw connection.context.errors.serverError(6001, msgpat, rpc.getSqlState(), rpc.errorCode);
        }
        // The locator is built from the create reply's bindData and must exist before writeBytes,
        // which sends it with each write.
        locator = new LobLocator(prim.bindData,
                                 false, false,
                                 accessor.chunked,
                                 connection);
        // Lob positions are 1-based and offset is the next position to write, so the final length
        // is offset - 1; writing 10 bytes and then 5 leaves offset at 16 and length 15.
        long offset = 1;
        if (data == null) {
            InputStream instream;
            // Sources with type code 10 are read as character bytes, others as raw bytes; either
            // way the whole value is materialized, then written in pieces the size of the
            // connection's read buffer.
            if (source.getDescriptor().getTypeCode() == 10) {
                // string data is converted into a byte array first
                byte[] buf = source.getCharBytes(
                        -1, connection.baseConnection, connection.baseConnection.getSettings());
                instream = new ByteArrayInputStream(buf);
            } else
                instream = new ByteArrayInputStream(source.getBytes(-1,
                        connection.baseConnection, connection.baseConnection.getSettings()));
            int len;

            byte[] buffer = connection.getReadBuffer();
            try {
                // The loop stops when read returns -1 at end of stream, or 0.
                while ((len = instream.read(buffer)) > 0) {
                    writeBytes(offset, buffer, 0, len);
                    offset += len;
                }
            } catch (IOException e) {
                throw connection.context.errors.wrap(e);
            }
            length = offset - 1;
            lengthKnown = true;
        } else if (data.length == 0) {
            // nothing to write for empty data
        } else {
            // Data is written in chunk-size pieces with only the last one shorter; with a chunk
            // size of 8000 and 20000 bytes, writes go 8000 at 1, 8000 at 8001 and 4000 at 16001,
            // leaving length 20000.
            int maxChunk = (int)getChunkSize();
            int srcPos = 0;
            for (int restSize = data.length; restSize > 0; restSize -= maxChunk) {
                maxChunk = Math.min(maxChunk, restSize);
                writeBytes(offset, data, srcPos, maxChunk);
                srcPos += maxChunk;
                offset += maxChunk;
            }
            length = offset - 1;
            lengthKnown = true;
        }
    }

    /**
     * Get prefetch size
     * @return the prefetch size
     */
    @Override
    public long getChunkSize() {
        // The connection's lobChunkSize is also what the creating constructor uses to split its
        // writes.
        return (connection.lobChunkSize);
    }

    /**
     * Check if stream is readable
     */
    public boolean isReadable() {
        return true;
    }

    /**
     * Check if locator represents a temporary lob
     */
    public boolean isTemporary() {
        return temporary;
    }

    /**
     * Check if we support random access
     */
    public boolean supportsRandomAccess() {
        return true;
    }

    /**
     * Return pattern position
     */
    @Override
    public long findBytes (byte[] pattern, long start) throws SQLException
    {
        long result = 0;

        try{
            // The search runs as a dbms_lob.instr call through a callable statement, with the
            // locator bytes bound as parameter 2 under type code 54321 and the function result
            // registered as an INTEGER out parameter.
            CallableStatement stmt = ((OracleConnection)connection).baseConnection.prepareCall("{?=call dbms_lob.instr(?, ?, ?, ?)}");

            stmt.registerOutParameter (1, 4);
            stmt.setObject (2, locator.getData(), 54321);
            byte[] newpattern;
            //registering input parameters
            if (pattern.length <= 0x1000) {
                newpattern = pattern;
            } else {
                newpattern = new byte [0x1000];

                // Copy only the first 4K
                System.arraycopy (pattern, 0, newpattern, 0, 0x1000);
            }
            stmt.setBytes (3, newpattern);
            // the start position (offset)
            stmt.setInt (4, (int)start);
            // the match number (the first one always)
            stmt.setInt (5, 1);
            // execute the prepared statement
            stmt.execute();

            result = stmt.getLong (1);

            // close the callable statement
            stmt.close();
        }
        catch(Exception e){
            // a failed search is reported as no match
        }
        // dbms_lob.instr returns 0 for no match, and any exception leaves result at 0, so both
        // come back as -1; otherwise the result is the 1-based match position.
        return result == 0 ? -1 : result;
   }

    /**
     * Return lob length
     */
    @Override
    public long length() throws SQLException {

        // In-line lobs take their size from the locator; otherwise a cached length is used, and
        // only then is operation 1 sent, whose reply carries the length in prim.scn.
        if (locator.getSize() > 0) // in-line lob
            return locator.getSize();

        if (lengthKnown)
            return length;

        NetSession session = connection.netSession;

        ExecuteMessage prim = connection.newLobOperation();
        prim.init(1, connection, locator.getData(), locator.getLength());
        session.append(prim);
        session.send();
        session.receive();
        StatusMessage rpc = connection.newRpcResponse();

        connection.readResponse(prim, rpc);
        if( rpc.errorCode != 0 ){
            String msgpat[] = {rpc.message};
            throw connection.context.errors.serverError(6001, msgpat, rpc.getSqlState(), rpc.errorCode);
        }
        length = prim.scn;
        // The fetched length stays cached until writeBytes or truncate clears lengthKnown.
        lengthKnown = true;

        return length;
    }

    /**
     * Free lob locator
     */
    @Override
    public void free() throws SQLException
    {
        // A temporary lob is released with operation 512 only if createTemporary actually made it
        // (dirty); clearing dirty makes a second free do nothing. The base connection's monitor is
        // held during each exchange.
        if (temporary)
        {
            if (dirty)
            {
                synchronized(((OracleConnection)connection).baseConnection){
                    NetSession session = connection.netSession;
                    ExecuteMessage prim = connection.newLobOperation();
                    prim.init(512, connection, locator.getData(), locator.getLength());
                    session.append(prim);
                    session.send();
                    session.receive();
                    StatusMessage rpc = connection.newRpcResponse();
                    connection.readResponse(prim, rpc);
                    if( rpc.errorCode != 0 ){
                        String msgpat[] = {rpc.message};
                        throw connection.context.errors.serverError(6001, msgpat, rpc.getSqlState(), rpc.errorCode);
                    }
                    locator.setData (prim.bindData);
                    dirty = false;
                }
            }
        }
        else
        {
            // Non-temporary lobs only release the locator's descriptor, if it has one.
            if (null != locator.descriptor)
            {
                synchronized(((OracleConnection)connection).baseConnection){
                    connection.freeDescriptor(locator.descriptor);
                }
            }
        }
    }

    /**
     * Read from position in lob
     */
    @Override
    public int readBytes (byte[] buffer, int start, long offset, int length) throws SQLException
    {
        int result = 0;
        int received = 0;

        // In-line data is copied straight from the locator bytes at getDataStart plus offset, and
        // the full requested length is reported.
        if(locator.getSize() > 0) {// in-line lob
            System.arraycopy(locator.getData(),
                                  (int)(locator.getDataStart() + offset),
                                  buffer,
                                  start,
                                  length);
            return length;
        }

        // Check if we can take this from our cache
        if (cachedLength > 0 && (offset <= cachedLength))
        {
            if (length <= (cachedLength - offset + 1))
            {
                System.arraycopy (cacheBuffer, (int)offset-1, buffer, start, length);
                return length;
            }
            else
            {
                // Do the part we can get from cache
                result =  (int)(cachedLength - offset + 1);
                System.arraycopy (cacheBuffer, (int)offset-1, buffer, start, result);


                // Now ready to do the rest of the read, adjusting the parameters
                offset += result;
                start += result;
                length -= result;
            }
        }

        // A temporary lob must exist on the server before the first server read; createTemporary
        // does nothing after the first time.
        if (temporary)
            createTemporary();

        ExecuteMessage prim = connection.newLobOperation();
        prim.init(2, connection, locator.getData(), locator.getLength());

        NetSession session = connection.netSession;
        // Operation 2 reads: the byte count goes in scn and the 1-based start offset in cursorId.
        prim.fetchEnabled = true;
        prim.scn = length;
        prim.cursorId = offset;
        prim.returnCode = 2;
        session.append(prim);
        session.send();
        session.receive();

        StatusMessage rpc = connection.newRpcResponse();
        int errcode = connection.readResponse(prim, rpc);
        if( rpc.errorCode != 0 ){
            String msgpat[] = {rpc.message};
            throw connection.context.errors.serverError(6001, msgpat, rpc.getSqlState(), rpc.errorCode);
        }
        // 14 means the lob data follows
        if(errcode == 14){
            try{
                if(session.getReader().remaining == 0) {
                    boolean last = false;
                    while(!last) {
                        session.getReader().refill();
                        last = session.getReader().getPacketType() == 3;
                        int sndlen = session.getReader().remaining;
                        session.getReader().readFully(buffer, start+received, sndlen);
                        received += sndlen;
                    }
                    session.getReader().remaining = 0;
                }
                else received = session.getReader().readLengthPrefixedRange(buffer, start, length);

            }
            catch(com.dalretec.oracleutil.NetException e){
                throw exceptionGenerator.createException(e);
            }

        }
        // A second readResponse consumes the status that follows the data.
        connection.readResponse(prim, rpc);
        if ( rpc.errorCode != 0){
            String msgpat[] = {rpc.message};
            throw connection.context.errors.serverError(6001, msgpat, rpc.getSqlState(), rpc.errorCode);
        }
        // The total includes any bytes served from the cache.
        return result + received;
    }

    @Override
    public void truncate(long newlen) throws SQLException{
        // Temporary lobs cannot be truncated and raise error 7008 with state S1000.
        if(temporary)
            throw connection.context.errors.createException(
                                                 7008, "S1000");

        NetSession session = connection.netSession;

        ExecuteMessage prim = connection.newLobOperation();

        // Operation 32 truncates to the new length, passed in scn.
        prim.init(32, connection, locator.getData(), locator.getLength());
        prim.fetchEnabled = true;
        prim.scn = newlen;

        session.append(prim);
        session.send();

        session.receive();

        StatusMessage rpc = connection.newRpcResponse();

        connection.readResponse(prim, rpc);
        if( rpc.errorCode != 0 ){
            String msgpat[] = {rpc.message};
            throw connection.context.errors.serverError(6001, msgpat, rpc.getSqlState(), rpc.errorCode);
        }
        locator.setData (prim.bindData);
        lengthKnown = false;
        cachedLength = -1;   // Haven't got any cache anymore
        // prefetchInfo is reset too, so its length and chunk are also marked unknown after the
        // content changed.
        if (prefetchInfo != null) {
            prefetchInfo.offset = -1;   //  no length either
            prefetchInfo.chunkLength = -1;
        }
    }

    /**
     * Write into lob at position
     */
    @Override
    public int writeBytes (long offset, byte[] buffer, int start, int length) throws SQLException{
        // Only non-temporary lobs are written; temporary ones raise error 7008. Operation 64
        // carries the 1-based offset in cursorId and the byte count in scn, and the server's
        // written count comes back in prim.scn.
        if(!temporary) {
            NetSession session = connection.netSession;
            ExecuteMessage prim = connection.newLobOperation();

            prim.init(64, connection, locator.getData(), locator.getLength());
            prim.cursorId = offset;
            prim.fetchEnabled = true;
            prim.scn = length;
            session.append(prim);

            // One BindParameterArray is reused across writes and emptied before each one.
            if (batchBuffer == null)
                batchBuffer = new BindParameterArray();
            else
                batchBuffer.releaseAll();

            // With direct lob writes enabled and the locator's last-packet flag set, a marker byte
            // 14 is sent and the data goes straight to the socket in frames of at most 8060 bytes,
            // each preceded by a 72-byte header.
            if (connection.directLobWrite && locator.isLastPacket())
            {
                // the data goes out directly in raw packets of at most 8060 bytes
                try
                {
                    session.getWriter().writeByte ((byte) 14);
                    session.send ();

                    // The header is built once per connection and shared; each frame rewrites only
                    // byte 11 and the lengths in bytes 14-15 and 20-21.
                    if (connection.lobPacketHeader == null)
                    {
                        connection.lobPacketHeader = new byte[72];

                        connection.lobPacketHeader [connection.context.lengthOffset] = 72;
                        connection.lobPacketHeader [4] = 15;
                    }

                    int lengthAmount = 8060;
                    int returnAmount = 0;

                    // For 20000 bytes the frames are 8060 (flag 2), 8060 (flag 2) and 3880 (flag
                    // 3); 3880 is 0x0F28, so bytes 14 and 20 get 0x0F and bytes 15 and 21 get
                    // 0x28.
                    while (returnAmount < length)
                    {
                        if ((length - returnAmount) > lengthAmount)
                        {
                            lengthAmount = 8060;
                            connection.lobPacketHeader [11] = 2;
                        }
                        else
                        {
                            lengthAmount = length - returnAmount;
                            connection.lobPacketHeader [11] = 3;
                        }

                        connection.lobPacketHeader [14] = (byte)(lengthAmount >> 8);
                        connection.lobPacketHeader [15] = (byte)lengthAmount;
                        connection.lobPacketHeader [20] = (byte)(lengthAmount >> 8);
                        connection.lobPacketHeader [21] = (byte)lengthAmount;
                        connection.context.socket.getOutputStream().write (connection.lobPacketHeader, 0, connection.lobPacketHeader.length);

                        connection.context.socket.getOutputStream().write (buffer, start + returnAmount,
                            lengthAmount);
                        returnAmount += lengthAmount;
                    }
                }
                catch (Exception e2)
                {
                    // SQLExceptions pass through unchanged, IOExceptions are wrapped, and any
                    // other exception is first wrapped in an IOException.
                    if (e2 instanceof SQLException)
                        throw (SQLException) e2;
                    throw connection.context.errors.wrap(
                        e2 instanceof IOException ? (IOException) e2 : new IOException(e2));
                }
            }
            else
            {
                // Otherwise one bind parameter referring to the caller's buffer range with flags
                // 32 is sent in a data packet of type 14.
                BindParameter db = batchBuffer.allocate();

                db.init (
                    23,
                    0,
                    0,
                    0,
                    0,
                    0,
                    null,
                    connection.charsetConverter);
                db.data = buffer;
                db.dataOffset = start;
                db.dataLength = length;
                db.flags = 32;

                RowDataMessage dpc = connection.newDataPacket (14);
                dpc.setBindMetadata(batchBuffer);
                session.append (dpc);

                session.send ();
            }

            // Both paths then read the server's status for the write request.
            session.receive();

            StatusMessage rpc = connection.newRpcResponse();
            connection.readResponse(prim, rpc);
            if( rpc.errorCode != 0 ){
                String msgpat[] = {rpc.message};
                throw connection.context.errors.serverError(6001, msgpat, rpc.getSqlState(), rpc.errorCode);
            }
            // The write changed the content, so the returned locator is stored and the cached
            // length, cache and prefetch values are all dropped.
            locator.setData (prim.bindData);
            lengthKnown = false;
            cachedLength = -1;   // Haven't got any cache anymore
            if (prefetchInfo != null) {
                prefetchInfo.offset = -1;   //  no length either
                prefetchInfo.chunkLength = -1;
            }
            return (int)prim.scn;
        }
        else
            throw connection.context.errors.createException(
                                                  7008, "S1000");

    }

    /**
     * Create a temporary Lob
     * @return false if this is not a temporary lob, else true
     * @exception SQLException if the server reports an error
     */
    final private boolean createTemporary() throws SQLException
    {
        // Creates the temporary lob once with operation 256 and stores the returned locator; dirty
        // marks it as created, so later calls return at once and free knows to release it.
        if(!temporary)
            return(false);

        if(dirty)
            return(true);

        NetSession session = connection.netSession;

        ExecuteMessage prim = connection.newLobOperation();

        prim.init(256, connection, locator.getData(), locator.getLength());

        prim.fetchEnabled = true;
        prim.scn = 0xb;
        session.append(prim);
        session.send();

        session.receive();

        StatusMessage rpc = connection.newRpcResponse();

        connection.readResponse(prim, rpc);

        if( rpc.errorCode != 0 ){
            String msgpat[] = {rpc.message};
            throw connection.context.errors.serverError(6001, msgpat, rpc.getSqlState(), rpc.errorCode);
        }
        locator.setData (prim.bindData);
        dirty = true;

        return(true);
    }


}
