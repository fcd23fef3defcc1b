package com.dalretec.jdbc.db2;

import com.dalretec.db2util.ByteBuffer;
import com.dalretec.db2util.DRDAProtocolException;
import com.dalretec.jdbc.db2.drda.DrdaColumn;
import com.dalretec.jdbc.db2.drda.DrdaInputReader;
import com.dalretec.jdbc.db2.drda.DrdaOverflowReader;
import com.dalretec.jdbc.db2.drda.DrdaSection;
import com.dalretec.jdbc.db2base.Db2BlobBase;
import com.dalretec.jdbc.db2base.DrdaCodecSettings;
import com.dalretec.jdbc.db2base.DrdaColumnAccessor;
import com.dalretec.jdbc.db2base.BaseParameters;

import java.sql.SQLException;
import java.sql.Types;

/**
 * Blob whose content is either a local ByteBuffer or, when resultBased is set, streamed from a
 * result row through its token. Most methods branch on resultBased and on whether content is still
 * null.
 */
public class DB2Blob extends Db2BlobBase {

    private static String footprint = "$Revision: #2 $";

    boolean resultBased;
    DB2ImplConnection connection;
    DrdaColumn statement;
    CacheableStatement fetcher;
    
    /** the result row backing a result-based blob */
    com.dalretec.jdbc.db2.drda.DrdaRequestState resultRow;
    /**
     * Size reported by the result section. length() treats -1 as unknown and then loads the
     * content instead.
     */
    long totalLength;
    byte[] token;
    /**
     * One-based position of the next sequential streaming read. It moves forward by the number of
     * bytes each streamed read fetches.
     */
    long position;
    
    public ByteBuffer content;
    
    DB2Blob next;
    
    private byte[] bytes;

    public DB2Blob(byte[] bytes, DB2ImplConnection connection, DrdaColumn statement) throws SQLException {
        super(((DrdaCodecSettings)connection).errors);
        this.bytes = bytes;
        this.connection = connection;
        resultRow = null;
        this.statement = statement;
        resultBased = false;
        this.totalLength = bytes == null ? 0 : bytes.length;
        initIfSupported();
    }
    
    /**
     * construct a non-result-based blob.
     */
    public DB2Blob(long length, DB2ImplConnection connection, ByteBuffer content) throws SQLException {
        super(((DrdaCodecSettings)connection).errors);
        this.bytes = null;
        this.connection = connection;
        this.content = content;
        resultRow = null;
        statement = null;
        resultBased = false;
    }
    
    /**
     * construct a result-based blob.
     */
    public DB2Blob(DB2ImplConnection connection, com.dalretec.jdbc.db2.drda.DrdaRequestState result, DrdaColumn statement) throws SQLException {
        super(((DrdaCodecSettings)connection).errors);
        this.bytes = null;
        this.connection = connection;
        resultRow = result;
        this.statement = statement;
        resultBased = true;
        // Size and token are captured before the rewind, and the section is rewound so streaming
        // starts at the first byte, matching position 1.
        this.totalLength = result.section.getMaxLength();
        this.token = result.section.getBytesValue();
        result.section.reset();
        this.position = 1;
    }

    /**
     * @return the connection's maximum length for a result-based blob, otherwise 0.
     */
    @Override
    public long getMaxLength() {
        // A non-result-based blob reports 0 here, not the connection limit.
        if (resultBased)
            return connection.maxLength;
        else
            return 0;
    }
    
    public ByteBuffer getContent() {
        return content;
    }
    
    
    /**
     * Transfer the data content from the server for server levels 3 and 8 only.
     */
    private final void initIfSupported() throws SQLException {
        // At any other server level the content stays null, so length() reports 0 and reads
        // return 0.
        if (connection.drda.serverPlatformCode == 3 || connection.drda.serverPlatformCode == 8) {
            initFromServer();
        }
    }
    
    /**
     * transfer the data content from the server by running a cast query on a temporary section.
     */
    private final void initFromServer() throws SQLException {
        // Casting the single parameter to a BLOB of Integer.MAX_VALUE (2147483647) bytes makes the
        // server send the supplied bytes back as a BLOB value. SYSIBM.SYSDUMMY1 yields exactly one
        // row.
        final String EXPANSION_STATEMENT="SELECT CAST (? AS BLOB(" + Integer.MAX_VALUE + ")) FROM SYSIBM.SYSDUMMY1 FOR FETCH ONLY";
        ((DrdaInputReader)statement).retryCount--;
        // Borrowed from the connection and handed back through releaseSession at the end of
        // this method.
        com.dalretec.jdbc.db2.drda.DrdaPacketReader packetReader=connection.drda.getCachedSession();
        packetReader.bigEndian=true;
        BaseParameters parameters=new BaseParameters( 1, ((DrdaCodecSettings)connection).errors, ((DrdaCodecSettings)connection).baseConnection );
        // The raw constructor bytes become the only parameter, bound at index 1 below.
        DrdaColumnAccessor parameter = new DrdaColumnAccessor(Types.BLOB, 2, ((DrdaCodecSettings)connection).baseConnection);
        parameter.setValue(this.bytes);
        parameters.setData(1, 1, parameter);
        com.dalretec.jdbc.db2.drda.DrdaRequestState clientState = new com.dalretec.jdbc.db2.drda.DrdaRequestState(false, false, null, false, parameter, connection.drda);
        clientState.setStatementType(25, false);
        // This section number is held until sqlCache.release below, then zeroed on the section
        // object.
        int sectionNumber=connection.drda.sqlCache.allocateSection(false,false);
        String packageName=connection.drda.sqlCache.allocate(false);
        DrdaSection section=new DrdaSection(connection.packageCollection, connection.databaseName, packageName, sectionNumber, null);
        DrdaOverflowReader tempRequest=new DrdaOverflowReader(connection, connection.drda, packetReader, connection.writer, section);
        // Order matters: start, prepare, describe and finish queue the request before any reply is
        // processed.
        tempRequest.setParameters(parameters);
        ((DrdaInputReader)tempRequest).resultSetOpen = false;
        tempRequest.requestState = clientState;
        tempRequest.addPrepare(EXPANSION_STATEMENT, true, false, false);
        tempRequest.addParameterDescribe((short)(1 + 1));
        tempRequest.finishRequest();
        ((DrdaInputReader)tempRequest).pendingRows=1;
        // pendingRows is set to 1 beforehand because the cast query returns a single row.
        tempRequest.processReplies(((DrdaCodecSettings)connection).requestContext);
        // Only the first fetched row is read; the query cannot produce more.
        fetcher = new CacheableStatement(tempRequest, connection.drda);
        ((DrdaInputReader)fetcher.statement).closeRequested=false;
        fetcher.fetch(0);
        clientState = ((DrdaOverflowReader)fetcher.statement).columns[0];
        try {
            clientState.section.readResponse(fetcher.statement, ((DrdaCodecSettings)connection).requestContext);
        } catch (DRDAProtocolException e) {
            throw ((DrdaCodecSettings)connection).errors.wrap(e);
        }
        // An incomplete section means the value did not arrive in the first reply. Zero length
        // gives an empty buffer, a pipelined connection reads the remaining replies, and otherwise
        // the request is resent.
        if (clientState.describeOnly==false) {
            if (totalLength==0) {
                // empty content
                this.content = new ByteBuffer();
            }
            else if (connection.drda.isPipelined()) {
                tempRequest.processReplies(((DrdaCodecSettings)connection).requestContext);
            }
            else {
                // resend the request and read the full content
                fetcher.statement.releaseQuietly();
                fetcher.statement.onRequestStart(((DrdaCodecSettings)connection).requestContext);
                tempRequest.finishRequest();
                tempRequest.processReplies(((DrdaCodecSettings)connection).requestContext);
                // Only the resend branch stores the section buffer in content.
                this.content = clientState.section.getDataHandle();
            }
        }
        
        // Cleanup runs in reverse order of acquisition: request, fetcher, packet reader, then
        // section number.
        tempRequest.releaseQuietly();
        fetcher.release();
        
        connection.drda.releaseSession(packetReader);
        connection.drda.sqlCache.release(section.sectionNumber, false);
        section.sectionNumber=0;
    }
    
    /**
     * get the length of the blob.
     * @return the total length, in bytes, of the BLOB value.
     * @throws SQLException if an error occurs while accessing the server.
     */
    @Override
    public long length() throws SQLException {
        // For an unread result-based blob, a known totalLength avoids any server traffic. -1
        // forces a full load, and a load that yields nothing reports 0.
        if (resultBased && content == null) {
            if (totalLength != -1)
                return totalLength;
            reloadLocator();
            if (content == null)
                return 0;
        }
        else {
            if (content == null)
                return 0;
        }
        return content.length();
    }
    
    /**
     * Free the locator and release any cached content.
     * @throws SQLException if an error occurs while accessing the server.
     */
    @Override
    public void free() throws SQLException {
        // With no cached content, the server-side value is released through the token; a null
        // token means there is nothing to release. The following readRowData call passes no
        // destination buffers and only consumes the reply.
        if (resultBased && content == null) {
            if (token == null)
                return;
            try {
                statement.sendLobData(token, 0, true, false);
            } catch (DRDAProtocolException e) {
                throw ((DrdaCodecSettings)connection).errors.wrap(e);
            }
            statement.readRowData(resultRow, false, false, null, null, 0, 0);
        }
        else {
            try {
                // Cached content is released and dropped, so later calls see null content.
                if (content != null)
                    content.release(true);
            } catch (DRDAProtocolException e) {
                throw ((DrdaCodecSettings)connection).errors.wrap(e);
            }
            content = null;
        }
    }

    /**
     * read a string of bytes from the blob.
     * @param string the destination where data will be written
     * @param offs the first byte of data where data will be written.
     * @param pos the first byte to be read, 1 for the first.
     * @param characters the number of bytes to extract.
     * @throws SQLException if an error occurred while reading the server.
     */
    @Override
    public int readBytes(byte[] string, int offs, long pos, int characters) throws SQLException {
        // Cached content and non-result-based blobs are read locally without server traffic.
        if (content != null || !resultBased)
            return readBytesAt(string, offs, pos, characters);
        boolean reposition = false;
        // A closed row can only be restarted from the first byte, with reposition set. Any other
        // position returns -1.
        if (resultRow.closed)
            if (pos == 1)
                reposition = true;
            else
                return -1;
        // A read at the current position streams directly from the server. For example, position 1
        // with 100 bytes fetched leaves position at 101.
        if (pos == position) {
            try{
                statement.sendLobData(token, characters, false, reposition);
            } catch (DRDAProtocolException e) {
                throw ((DrdaCodecSettings)connection).errors.wrap(e);
            }
            int fetched = statement.readRowData(resultRow, false, false, string, null, offs, characters);
            position += fetched;
            return fetched;
        }
        // Any non-sequential position needs the whole value, so it is loaded into content and read
        // from there.
        reloadLocator();
        if (content == null)
            return -1;
        return readBytesAt(string, offs, pos, characters);
    }
    
    /**
     * read a string of bytes from the cached content.  does NOT cause the locator to be reloaded.
     * @param string the destination where data will be written
     * @param offset the first byte of data where data will be written.
     * @param pos the first byte to be read, 1 for the first.
     * @param bytes the number of bytes to extract.
     * @throws SQLException if an error occurred while reading the server.
     */
    public int readBytesAt(byte[] string, int offset, long pos, int bytes) throws SQLException {
        // Returns 0 rather than -1 when nothing is cached.
        if (content==null)
            return 0;
        try {
            // The position argument is one-based, while the buffer offset is zero-based.
            return content.readAt(pos-1,string,offset,bytes);
        } catch (DRDAProtocolException e) {
            throw ((DrdaCodecSettings)connection).errors.wrap(e);
        }
    }
    
    /**
     * @return always true.
     */
    @Override
    public boolean isLocatorBased() {
        return true;
    }
    
    /**
     * Find the first occurrence of <code>search</code> in this blob.
     * @param search the pattern to be searched for.
     * @param position the first position to begin searching.
     * @return the position in this blob where the first match was found, or -1 if not found.
     * @throws SQLException if an error occurs while reading the server.
     */
    @Override
    public long findBytes(byte[] search, long position) throws SQLException{
        // The end is taken before any reload; length() may itself trigger the load.
        long end = length();
        // Simple search. On a mismatch it scans forward from the last candidate for the first
        // pattern byte and resumes matching at pattern index 1. For example, "ca" in "abcab" from
        // position 1 is found at position 3.
        long pos = position - 1;// convert to zero-based
        long found = pos;
        int i = 0;
        int length = search.length;
        try {
            // byteAt needs cached content, so an unread result-based blob is loaded first.
            if (resultBased && this.content == null)
                reloadLocator();
            // An empty search array matches immediately and returns the starting position.
            while (i < length) {
                if (pos == end)
                    return -1;
                if (search[i++] == content.byteAt(pos++))
                    // match; move to next index
                    continue;
                // no match; rewind and search for a different starting position
                byte marker = search[0];
                i = 1;
                pos = found + 1;
                do {
                    if (pos == end)
                        return -1;
                } while (marker != content.byteAt(pos++));
                found = pos - 1;
            }
            return found + 1;
        } catch (Exception e) {
            throw super.errors.wrap(e);
        }
    }
    
    /**
     * reduce the length of this blob to the given length.
     * @param length the length of the remaining data after truncation.
     * @throws SQLException if an error occurred while reading the server.
     */
    @Override
    public void truncate(long length) throws SQLException{
        // An unread result-based blob is loaded before truncating.
        if (resultBased && content == null)
            reloadLocator();
        if (content == null)
            throw super.errors.create(6009);
        try {
            content.truncate(length);
        } catch (DRDAProtocolException e) {
            throw super.errors.wrap(e);
        }
    }
    
    /**
     * write the given data to the blob at the specified offset, overwriting existing data.
     * @param pos the starting position for writes.
     * @param data the data to be written.
     * @param offset the position in the data array to begin reading the data.
     * @param length the number of bytes to read from the array.
     * @throws SQLException if an error occurred while reading from the server.
     */
    @Override
    public int writeBytes(long pos, byte[] data, int offset, int length) throws SQLException {
        int result = 0;
        // A result-based load that yields nothing is reported as error 6069.
        if (resultBased && content == null) {
            reloadLocator();
            if (content == null) {
                throw super.errors.createError(6069, new String[]{"setString"});
            }
        }
        // The last byte written must stay within int range. For example, pos 2147483600 with
        // length 100 reaches 2147483699 and is rejected with 7078.
        if (length+pos-1>Integer.MAX_VALUE)
            throw super.errors.createError(7078, new String[]{String.valueOf(Integer.MAX_VALUE)});
        // A write may start at most one byte past the current end. With 10 bytes, pos 11 appends
        // and pos 12 is rejected with 7082.
        if (content == null)
            throw super.errors.create(6009);
        if (pos-1 > content.length())
            throw super.errors.createError(7082, new String[]{String.valueOf(pos), String.valueOf(content.length())});
        try {
            result = content.writeAt(pos-1, data, offset, length);
        } catch (DRDAProtocolException e) {
            throw ((DrdaCodecSettings)connection).errors.wrap(e);
        }
        return result;
    }
    
    /**
     * reset the read position and reload the content from the result row.
     * @throws SQLException if an error occurred while reading the server.
     */
    public void reloadLocator() throws SQLException {
        // Once streaming has moved past the start, position is reset and any cached content is
        // reloaded before the stream is requested again.
        if (position>1) {
            position=1;
            try {
                if (content != null)
                    content.reload();
            }catch(DRDAProtocolException e) {
                throw super.errors.wrap(e);
            }
        }
        // Requests the whole value from offset 0; the section's buffer then becomes the cached
        // content.
        statement.sendStreamData(resultRow, token, 0L, false, false);
        content = resultRow.section.getDataHandle();
    }
    
}
