package com.dalretec.jdbc.db2;

import com.dalretec.db2util.DRDAProtocolException;
import com.dalretec.db2util.DrdaClobHandle;
import com.dalretec.db2util.CcsidConverter;
import com.dalretec.jdbc.db2.drda.DrdaColumn;
import com.dalretec.jdbc.db2.drda.DrdaInputReader;
import com.dalretec.jdbc.db2.drda.DrdaOverflowReader;
import com.dalretec.jdbc.db2.drda.DrdaSection;
import com.dalretec.jdbc.db2base.Db2ClobBase;
import com.dalretec.jdbc.db2base.DrdaCodecSettings;
import com.dalretec.jdbc.db2base.DrdaColumnAccessor;
import com.dalretec.jdbc.db2base.BaseParameters;

import java.sql.SQLException;
import java.sql.Types;

/**
 * Clob with four storage modes held in mode: 0 loaded through the cast query, 1 a local char
 * array, 2 a supplied handle, and 3 streamed from a result row. Null locator in mode 3 means the
 * value has not been loaded yet.
 */
public class DB2Clob extends Db2ClobBase {

    private static String footprint = "$Revision: #3 $";

    private DB2ImplConnection connection;
    private DrdaColumn statement;
    private CacheableStatement cursor;
    
    /** the buffer being used by the client to store the characters */
    public char[] chars;
    /**
     * Number of characters in chars that hold data; chars may be longer.
     */
    public int validLength;
    
    /** the locator for the clob being cached by the client */
    public DrdaClobHandle locator;
    /** the row backing this clob */
    com.dalretec.jdbc.db2.drda.DrdaRequestState rowData;
    long length;
    byte[] token;
    /**
     * One-based position of the next sequential streamed read in mode 3.
     */
    long position;
    public CcsidConverter encodingInfo;
    
    /** the storage mode: 0 loaded from the server, 1 local buffer, 2 locator, 3 result-based. */
    int mode;
    
    private byte[] bytes;
    
    /** the dirty flag. */
    private boolean dirty = false;
    
    DB2Clob next;
    
    /**
     * Construct a DB2Clob whose content is loaded from the server.
     */
    public DB2Clob(byte[] dataOrLocator, DB2ImplConnection connection, DrdaColumn statement, CcsidConverter encodingInfo) throws SQLException {
        super(((DrdaCodecSettings)connection).errors);
        this.bytes = dataOrLocator;
        this.connection = connection;
        this.encodingInfo = encodingInfo;
        rowData = null;
        this.statement = statement;
        // Unlike the blob, this constructor always runs the cast query, whatever the server level.
        mode = 0;
        initFromServer();
    }
    
    /**
     * Construct a DB2Clob from a locator.
     */
    public DB2Clob(DB2ImplConnection connection, DrdaClobHandle locator) throws SQLException {
        super(((DrdaCodecSettings)connection).errors);
        this.bytes = null;
        this.connection = connection;
        this.locator = locator;
        rowData = null;
        statement = null;
        mode = 2;
    }
    
    /**
     * Construct a DB2Clob from an in-memory string.
     */
    public DB2Clob(DB2ImplConnection connection, char[] chars, int length, com.dalretec.jdbc.db2.drda.DrdaRequestState rowData) throws SQLException {
        super(((DrdaCodecSettings)connection).errors);
        this.bytes = null;
        this.connection = connection;
        locator = null;
        this.chars = chars;
        validLength = length;
        this.rowData = rowData;
        statement = null;
        // Local mode keeps rowData so that free can mark its section for discard.
        mode = 1;
    }
    
        
    
    /**
     * construct a result-based clob.
     */
    public DB2Clob(DB2ImplConnection connection, com.dalretec.jdbc.db2.drda.DrdaRequestState result, DrdaColumn statement) throws SQLException {
        super(((DrdaCodecSettings)connection).errors);
        this.bytes = null;
        this.connection = connection;
        rowData = result;
        this.statement = statement;
        mode = 3;
        // Size and token are captured, and the section is rewound so streaming starts at character
        // 1.
        this.length = result.section.getMaxLength();
        this.token = result.section.getBytesValue();
        result.section.reset();
        this.position = 1;
    }

    /**
     * @return the connection's maximum length for a result-based clob with a block count of 1, otherwise 0.
     */
    @Override
    public long getMaxLength() {
        // Only mode 3 with a block count of 1 reports the connection limit; everything else
        // reports 0.
        if (mode == 3 && rowData.requestBuffer.bytesPerChar() == 1)
            return connection.maxLength;
        else
            return 0;
    }
    
    public DrdaClobHandle getLocator() {
        return locator;
    }
    
    /**
     * transfer the data content from the server in the form of a locator.
     */
    private final void initFromServer() throws SQLException {
        // Casting to a CLOB of Integer.MAX_VALUE characters returns the supplied bytes from the
        // single SYSIBM.SYSDUMMY1 row as a CLOB value.
        final String EXPANSION_STATEMENT="SELECT CAST (? AS CLOB(" + Integer.MAX_VALUE + ")) FROM SYSIBM.SYSDUMMY1 FOR FETCH ONLY";
        ((DrdaInputReader)statement).retryCount--;
        com.dalretec.jdbc.db2.drda.DrdaPacketReader packetReader=connection.drda.getCachedSession();
        packetReader.bigEndian=true;
        BaseParameters parameters=new BaseParameters( 1, ((DrdaCodecSettings)connection).errors, ((DrdaCodecSettings)connection).baseConnection );
        DrdaColumnAccessor parameter = new DrdaColumnAccessor(Types.CLOB, 2, ((DrdaCodecSettings)connection).baseConnection);
        parameter.setValue(this.bytes);
        parameters.setData(1, 1, parameter);
        com.dalretec.jdbc.db2.drda.DrdaRequestState clientState = new com.dalretec.jdbc.db2.drda.DrdaRequestState(false, false, null, false, parameter, connection.drda);
        // Same sequence as the blob version, with statement type 26 in place of 25.
        clientState.setStatementType(26, false);
        int sectionNumber=connection.drda.sqlCache.allocateSection(false,false);
        String packageName=connection.drda.sqlCache.allocate(false);
        DrdaSection section=new DrdaSection(connection.packageCollection, connection.databaseName, packageName, sectionNumber, null);
        DrdaOverflowReader tempRequest=new DrdaOverflowReader(connection, connection.drda, packetReader, connection.writer, section);
        tempRequest.setParameters(parameters);
        ((DrdaInputReader)tempRequest).resultSetOpen = false;
        tempRequest.requestState = clientState;
        tempRequest.addPrepare(EXPANSION_STATEMENT, true, false, false);
        tempRequest.addParameterDescribe((short)(1 + 1));
        tempRequest.finishRequest();
        ((DrdaInputReader)tempRequest).pendingRows=1;
        tempRequest.processReplies(((DrdaCodecSettings)connection).requestContext);
        cursor = new CacheableStatement(tempRequest, connection.drda);
        ((DrdaInputReader)cursor.statement).closeRequested=false;
        cursor.fetch(0);
        clientState = ((DrdaOverflowReader)cursor.statement).columns[0];
        try {
            clientState.section.readResponse(cursor.statement, ((DrdaCodecSettings)connection).requestContext);
        } catch (DRDAProtocolException e) {
            throw ((DrdaCodecSettings)connection).errors.wrap(e);
        }
        // Zero length gives an empty handle, a pipelined connection reads the remaining replies,
        // and otherwise the request is resent and the handle taken.
        this.length = clientState.section.getMaxLength();
        if (clientState.describeOnly==false) {
            if (length==0)
                // empty content
                this.locator = new DrdaClobHandle();
            else if (connection.drda.isPipelined()) {
                tempRequest.processReplies(((DrdaCodecSettings)connection).requestContext);
            }
            else {
                // resend the request and read the full content
                cursor.statement.releaseQuietly();
                cursor.statement.onRequestStart(((DrdaCodecSettings)connection).requestContext);
                tempRequest.finishRequest();
                tempRequest.processReplies(((DrdaCodecSettings)connection).requestContext);
                this.locator = clientState.section.getStreamHandle();
                // The handle is detached from the section after it is taken.
                clientState.section.setStreamHandle(null);
            }
        }
        
        // Cleanup order mirrors acquisition: request, cursor, packet reader, then section number.
        tempRequest.releaseQuietly();
        cursor.release();
        
        connection.drda.releaseSession(packetReader);
        connection.drda.sqlCache.release(section.sectionNumber, false);
        section.sectionNumber=0;
    }
    
    /**
     * get the length of the character string, in characters.
     * @return the total length, in characters, of the Clob value.
     * @throws SQLException if an error occurs while accessing the server.
     */
    @Override
    public long length() throws SQLException {
        if (mode == 3 && locator == null) {
            // The size from a blocked buffer is scaled down by the block count. For example, 300
            // with a block count of 3 reports 100 characters. An unblocked buffer, or an unknown
            // size of -1, loads the locator instead.
            if (!rowData.requestBuffer.isFixedWidth() || length == -1)
                reloadLocator();
            else
                return length / rowData.requestBuffer.bytesPerChar();
            if (locator == null)
                return 0;
        }
        else if (mode == 1)
            return validLength;
        else {
            if (locator == null)
                return 0;
        }
        return locator.length();
    }
    
    /**
     * Free the locator and release any cached characters.
     * @throws SQLException if an error occurs while accessing the server.
     */
    @Override
    public void free() throws SQLException {
        // An unloaded mode 3 clob releases its server value through the token; a null token means
        // nothing to release. The readRowData call only consumes the reply.
        if (mode == 3 && this.locator == null) {
            if (token == null)
                return;
            try {
                statement.sendLobData(token, 0, true, false);
            } catch (DRDAProtocolException e) {
                throw ((DrdaCodecSettings)connection).errors.wrap(e);
            }
            statement.readRowData(rowData, false, false, null, null, 0, 0);
        }
        else {
            // Marks the backing row section for discard, since the characters live only in the
            // local array.
            if (mode == 1)
                rowData.section.isAborted = true;
            try {
                if (locator != null)
                    locator.release(true);
            } catch (DRDAProtocolException e) {
                throw ((DrdaCodecSettings)connection).errors.wrap(e);
            }
            // Every representation is cleared, so later calls see an empty clob.
            locator = null;
            chars = null;
            validLength = 0;
        }
    }

    /**
     * read a string of characters from the Clob.
     * @param string the destination where data will be written
     * @param offset the first position where data will be written.
     * @param pos the first character to be read, 1 for the first.
     * @param characters the number of characters to extract.
     * @throws SQLException if an error occurred while reading the server.
     */
    @Override
    public int readChars(char[] string, int offset, long pos, int characters) throws SQLException {
        if (locator != null || mode != 3) {
            if (mode == 1) {
                // Copies straight from the local array with a one-based position. System.arraycopy
                // throws IndexOutOfBoundsException if the range falls outside either array.
                System.arraycopy(chars,(int)pos-1,string,offset,characters);
                return characters;
            }
            else
                return readCharsAt(string, offset, pos, characters);
        }
        else {
            boolean reposition = false;
            // A closed row returns -1 for every position; there is no restart from the first
            // character here.
            if (rowData.closed)
                return -1;
            if (pos == position) {
                try{
                    // The request size is in bytes, so it is scaled by a block count above 1. For
                    // example, 50 characters with a block count of 2 requests 100.
                    int numBytes = characters;
                    if (rowData.requestBuffer.isFixedWidth() && rowData.requestBuffer.bytesPerChar() > 1)
                        numBytes *= rowData.requestBuffer.bytesPerChar();
                    statement.sendLobData(token, numBytes, false, reposition);
                } catch (DRDAProtocolException e) {
                    throw ((DrdaCodecSettings)connection).errors.wrap(e);
                }
                int fetched = statement.readRowData(rowData, false, false, null, string, offset, characters);
                position += fetched;
                return fetched;
            }
            else if (rowData.requestBuffer.bytesPerChar() != 1) {
                reloadLocator();
                if (locator == null)
                    return -1;
                return readCharsAt(string, offset, pos, characters);
            }
            else {
                try {
                    // With a block count of 1, a forward jump is skipped on the server. For
                    // example, position 10 reading pos 15 skips 5. A backward jump restarts the
                    // stream with reposition set.
                    long skip = pos - position;
                    if (skip < 0) {
                        reposition = true;
                        position = 1;
                        skip = pos - 1;
                    }
                    statement.sendLobChunk(rowData, skip);
                    position += skip;
                    statement.sendLobData(token, characters, false, reposition);
                    int fetched = statement.readRowData(rowData, false, false, null, string, offset, characters);
                    position += fetched;
                    return fetched;
                } catch (DRDAProtocolException e) {
                    throw ((DrdaCodecSettings)connection).errors.wrap(e);
                }
            }
        }
    }
    
    /**
     * read a string of characters from the locator.  does NOT cause the locator to be reloaded.
     * @param string the destination where data will be written
     * @param offset the first position where data will be written.
     * @param pos the first character to be read, 1 for the first.
     * @param chars the number of characters to extract.
     * @throws SQLException if an error occurred while reading the server.
     */
    public int readCharsAt(char[] string, int offset, long pos, int chars) throws SQLException {
        try {
            // Returns 0 rather than -1 when no locator is held.
            if (locator==null) {
                return 0;
            }
            return locator.readAt(pos-1,string,offset,chars);
        } catch (Exception e) {
            throw super.errors.wrap(e);
        }
    }

    /**
     * write the given data to the Clob at the specified offset, overwriting existing data.
     * @param pos the starting position for writes.
     * @param data the data to be written.
     * @param offset the position in the data array to begin reading the data.
     * @param length the number of characters to read from the array.
     * @throws SQLException if an error occurred while reading from the server.
     */
    @Override
    public int writeChars(long pos, char[] data, int offset, int length) throws SQLException {
        try {
            // An unloaded mode 3 clob is loaded first; a load that yields nothing is reported as
            // error 6069.
            if (mode == 3 && this.locator == null) {
                reloadLocator();
                if (locator == null) {
                    throw super.errors.createError(6069, new String[]{"setString"});
                }
                return locator.writeAt(pos-1, data, offset, length);
            } else if (mode == 1) {
                // The local array grows to pos+length, and only the valid characters are copied
                // into the new array.
                if (chars == null)
                    chars = new char[(int)pos+length];
                else if (chars.length < (int)pos + length) {
                    char[] temp = new char[(int)pos+length];
                    System.arraycopy(chars,0,temp,0,validLength);
                    chars=temp;
                }
                System.arraycopy(data, offset, chars, (int)pos-1, length);
                // validLength only grows when the write ends past it. For example, pos 5 with
                // length 10 makes it at least 14.
                if (pos-1+length>validLength)
                    validLength=(int)pos-1+length;
                return length;
            }
            else if (locator == null)
                throw super.errors.create(6009);
            else
                return locator.writeAt(pos-1, data, offset, length);
        } catch (DRDAProtocolException e) {
            throw super.errors.wrap(e);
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
     * Find the first occurrence of <code>search</code> in this Clob.
     * @param search the pattern to be searched for.
     * @param position the first position to begin searching.
     * @return the position in this clob where the first match was found, or -1 if not found.
     * @throws SQLException if an error occurs while reading the server.
     */
    @Override
    public long findString(String search,  long position) throws SQLException{
        char[] pattern = search.toCharArray();
        long length = pattern.length;
        long found = 0;
        try {
            // Local mode searches the char array. Other modes search through the locator, loading
            // it first in mode 3.
            if (mode == 1)
                return searchCharsLocal(pattern, position);
            else {
                if (mode == 3 && locator == null)
                    reloadLocator();
                return searchChars(pattern, position);
            }
        } catch (Exception e) {
            throw super.errors.wrap(e);
        }
    }

    /**
     * the core search implementation.
     */
    private final long searchChars(char[] pattern, long position) throws DRDAProtocolException, SQLException {
        // Same search as the blob version, but each character is fetched from the locator with a
        // separate one-character readAt.
        int i = 0;
        int length = pattern.length;
        // Positions and length are narrowed to int before the search.
        int p = (int)(position - 1);
        int end = (int)locator.length();
        int found = (int)(position - 1);
        char[] c = new char[1];
        while (i < length) {
            if (p == end)
                return -1;
            char expected = pattern[i++];
            locator.readAt(p, c, 0, 1);
            p++;
            if (expected == c[0]) {
                // match; move to next index
                continue;
            }
            // no match; rewind and search for a different starting position
            char marker = pattern[0];
            i = 1;
            p = found + 1;
            do {
                if (p >= end)
                    return -1;
                locator.readAt(p++, c, 0, 1);
            } while (marker != c[0]);
            found = p - 1;
        }
        return found + 1;
    }

    /**
     * the core search implementation when working with a local buffer.
     */
    private final long searchCharsLocal(char[] pattern, long position) throws DRDAProtocolException {
        // The search is bounded by validLength, not by the array length, so stale characters past
        // it are never matched.
        int p = (int)position - 1;
        int f = p;
        int end = this.validLength;
        int i = 0;
        int length = pattern.length;
        while (i < length) {
            if (p == end)
                return -1;
            if (pattern[i++] == this.chars[p++])
                continue;
            char marker = pattern[0];
            i = 1;
            p = f + 1;
            do {
                if (p >= end)
                    return -1;
            } while (marker != chars[p++]);
            f = p - 1;
        }
        return f + 1;
    }
    
    /**
     * reduce the length of this Clob to the given length.
     * @param length the length of the remaining data after truncation.
     * @throws SQLException if an error occurred while reading the server.
     */
    @Override
    public void truncate(long length) throws SQLException{
        try {
            if (mode == 3 && this.locator == null)
                reloadLocator();
            // Shrinking a local clob only lowers validLength; the array keeps its size and
            // contents.
            if (mode == 1) {
                if (chars != null && validLength > length)
                    validLength = (int)length;
                return;
            }
            if (locator == null)
                throw super.errors.create(6009);
            locator.truncate(length);
        } catch (DRDAProtocolException e) {
            throw super.errors.wrap(e);
        }
    }
    
    /** 
     * Set the dirty flag.
     */
    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }
    
    /**
     * @return the dirty flag.
     */
    public boolean isDirty() {
        return this.dirty;
    }
    
    public void reloadLocator() throws SQLException {
        // Once streaming has moved past the start, position is reset and any held locator is
        // reloaded before the stream is requested again.
        if (position>1) {
            position=1;
            try {
                if (locator != null)
                    locator.reload();
            }catch(DRDAProtocolException e) {
                throw super.errors.wrap(e);
            }
        }
        // Requests the whole value from offset 0, then takes the resulting handle and detaches it
        // from the section.
        statement.sendStreamData(rowData, token, 0L, false, false);
        locator = rowData.section.getStreamHandle();
        rowData.section.setStreamHandle(null);
    }
}
