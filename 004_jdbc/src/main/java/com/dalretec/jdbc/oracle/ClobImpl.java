/*
 * Holds a character LOB on the server through a LobLocator and reads, writes, truncates and
 * measures it with LOB operation requests on the connection's shared NetSession. Reads use chars
 * held inside the locator first, then a prefetched byte chunk copied at construction or reset, and
 * only then the server. Each write or truncate drops those caches and the known length, so later
 * calls ask the server again. Each server call builds an ExecuteMessage, appends, sends, receives,
 * then reads the response and throws 6001 on a non-zero error code. convertBytesToChars and
 * writeChars pick the byte format from the locator's LOB kind and charset id.
 */
package com.dalretec.jdbc.oracle;

import com.dalretec.jdbc.mysqlbase.ClobBase;
import com.dalretec.jdbc.oraclebase.BaseLob;
import com.dalretec.jdbc.oraclebase.OracleConnection;
import com.dalretec.jdbc.oracle.net8.NetSession;
import com.dalretec.jdbc.oracle.net8.ExecuteMessage;
import com.dalretec.jdbc.oracle.net8.RowDataMessage;
import com.dalretec.jdbc.oracle.net8.StatusMessage;
import com.dalretec.oracleutil.ByteCharCodec;
import com.dalretec.oracleutil.CharConverter;
import com.dalretec.oracleutil.NetException;
import com.dalretec.oracleutil.StringChars;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.sql.CallableStatement;
import java.sql.SQLException;

/**
 * A character LOB held by this connection.
 */
public class ClobImpl extends ClobBase {
    private static String footprint = "$Revision: #10 $";
    /**
     * -1 means the locator's inline data has not been decoded yet, 0 means it held none, and a
     * positive value is the number of chars in cachedChars.
     */
    private int cachedCharLength;

    public LobLocator locator;
    private long length = 0L;
    /**
     * length is only trusted while this is true. Writes and truncates set it back to false.
     */
    private boolean lengthKnown = false;
    private OracleImplConnection connection;
    /**
     * One batch is created on the first write and emptied for each later write.
     */
    private BindParameterArray batch = null;
    boolean open = false;

    /**
     * Number of prefetched bytes in rawBuffer, or -1 when there are none.
     */
    private int chunkLength;
    private byte[] rawBuffer;
    /**
     * -1 means rawBuffer has not been decoded into charBuffer yet.
     */
    private int cachedCharCount;
    private char[] charBuffer;

    private char[] cachedChars;
    private ClobColumnValue prefetch;

    /**
     * The length is taken from the prefetch only when it is non-negative. The prefetched bytes are
     * copied, so this object does not depend on later changes to prefetch.chunkBuffer.
     */
    public ClobImpl (LobLocator locator, OracleImplConnection connection, ClobColumnValue prefetch) throws SQLException {
        super(connection.context.errors);
        open = true;
        this.connection = connection;
        this.lengthKnown = false;
        this.locator = locator;
        cachedCharLength = -1;
        this.chunkLength = -1;
        this.cachedCharCount = -1;
        this.prefetch = prefetch;
        if (prefetch != null) {
            // A non-negative prefetch offset carries the LOB length, so length() needs no server
            // call.
            if (prefetch.offset >= 0) {
                this.length = prefetch.offset;
                this.lengthKnown = true;
            }
            chunkLength = prefetch.chunkLength;
            if (chunkLength > 0) {
                if (this.rawBuffer == null || this.rawBuffer.length < chunkLength) {
                    this.rawBuffer = new byte[chunkLength];
                }
                System.arraycopy(prefetch.chunkBuffer, 0, this.rawBuffer, 0, chunkLength);
            }
        }
    }

    /**
     * Reuses this object for another LOB. The source is copied into the existing locator instead
     * of replacing it, and rawBuffer is kept when it is already large enough. Setting the counters
     * to -1 makes the next read decode again, even though cachedChars and charBuffer still hold
     * old contents.
     */
    final void reset (LobLocator source, ClobColumnValue prefetch) throws SQLException {
        this.open = true;
        this.lengthKnown = false;
        this.locator.copyFrom(source);
        this.cachedCharLength = -1;
        this.chunkLength = -1;
        this.cachedCharCount = -1;
        this.prefetch = prefetch;
        if (null != prefetch) {
            if (prefetch.offset >= 0) {
                this.length = prefetch.offset;
                this.lengthKnown = true;
            }
            chunkLength = prefetch.chunkLength;
            if (chunkLength > 0) {
                if (this.rawBuffer == null || this.rawBuffer.length < chunkLength) {
                    this.rawBuffer = new byte[chunkLength];
                }
                System.arraycopy(prefetch.chunkBuffer, 0, this.rawBuffer, 0, chunkLength);
            }
        }
    }

    /**
     * Decodes the prefetched chunk into charBuffer. With no chunk, cachedCharCount becomes 0
     * rather than -1, so readChars does not try again.
     */
    protected void fillCharBuffer () throws SQLException {
        this.cachedCharCount = 0;
        this.charBuffer = null;
        if (chunkLength > 0) {
            this.charBuffer = new char[chunkLength];
            this.cachedCharCount = convertBytesToChars(charBuffer, 0, rawBuffer, 0, chunkLength);
        }
    }

    /**
     * Decodes the data held inside the locator, starting one byte past getDataStart and spanning
     * getSize bytes. The count becomes 0 when there is none, so length and readChars call this at
     * most once until a write or reset.
     */
    protected void loadCharsFromLocator() throws SQLException {
        cachedCharLength = 0;
        cachedChars = null;
        if (locator.getSize() > 0) {
            this.cachedChars = new char[locator.getSize()];
            cachedCharLength = convertBytesToChars(cachedChars,
                                                    0,
                                                    locator.getData(),
                                                    locator.getDataStart() + 1,
                                                    locator.getSize());
        }
    }

    /**
     * Returns the number of chars written to dstArray. Kinds 1 and 2 use two bytes per char, so 10
     * bytes give 5 chars. Kind 3 reads a marker before each char, and kind 4 depends on the
     * charset id. Any other kind yields 0 chars.
     */
    private final int convertBytesToChars (char[] dstArray,
                                           int dstIndex,
                                           byte[] srcArray,
                                           int srcIndex,
                                           int bufferLength) throws SQLException {
        if (bufferLength > 0) {
            int charCount = 0;
            switch (locator.getLobKind()) {
                case 1 :
                    ByteCharCodec.decodeFirst(srcArray, srcIndex, dstArray, dstIndex, bufferLength);
                    charCount = bufferLength / 2;
                    break;
                case 2 :
                    ByteCharCodec.decodeSecond(srcArray, srcIndex, dstArray, dstIndex, bufferLength);
                    charCount = bufferLength / 2;
                    break;
                case 3 :
                    int lastByte = srcIndex + bufferLength;
                    int firstByte = srcIndex;
                    charCount = 0;
                    while (firstByte < lastByte) {
                        switch (srcArray[firstByte++]) {
                            case 0 :
                                dstArray[dstIndex + charCount++] = 0;
                                break;
                            case 1 :
                                dstArray[dstIndex + charCount++] = (char) (srcArray[firstByte++] & 0xff);
                                break;
                            case 2 :
                                try {
                                    dstArray[dstIndex + charCount++] = (char) (((srcArray[firstByte++] & 0xff) << 8)
                                            | (srcArray[firstByte++] & 0xff));
                                } catch(ArrayIndexOutOfBoundsException e) {
                                    System.out.println("Hello");
                                }
                                break;
                          }
                    }
                    break;
                case 4 :
                    if (locator.getCharsetId() == 0x7d0) { // AL16UTF16
                          ByteCharCodec.decodeSecond(srcArray, srcIndex, dstArray, dstIndex, bufferLength);
                          charCount = bufferLength / 2;
                        break;
                    } else if (locator.getCharsetId() == 0x1f) { // UTF8
                          ByteCharCodec.decodeThird(srcArray, srcIndex, dstArray, dstIndex, bufferLength);
                          // The count here is the byte count, not a count of decoded chars.
                          charCount = bufferLength;
                        break;
                    } else {
                        try {
                            // Other charsets use the locator's charset, which returns its own char
                            // count. Its errors are wrapped as SQL errors.
                            charCount = locator.getCharset().decode(srcArray, srcIndex, bufferLength, dstArray, dstIndex);
                        } catch (Exception e) {
                            throw connection.context.errors.create(e);
                        }
                        break;
                    }
            }
            // re-encode and decode the chars through the connection's converter when enabled
            if (locator.getLobKind() != 4
                    && connection.convertEnabled)
            {
                CharConverter cc = connection.charsetConverter;
                try {
                    // Errors in this round trip are ignored, and the chars stay as first decoded.
                    byte[] b = cc.encode(dstArray, dstIndex, charCount);
                    cc.decode(b, 0, b.length, dstArray, dstIndex);
                } catch (Exception e) {
                }
            }
            return charCount;
        } else {
            return 0;
        }
    }

    /**
     * Creates a server-side LOB and fills it from lobSource. The header flag selects request
     * offset 2 instead of 1, and the charset id is carried in the returnCode field.
     */
    public ClobImpl (BindContext cursor, BaseLob lobSource, int charsetId, boolean includeHeader, String cellSeparator, byte[] delimitBytes) throws SQLException {
        super(cursor.connection.context.errors);
        this.connection = cursor.connection;
        NetSession netSession = connection.netSession;
        // create lob locator details ...
        byte[] lobInit = new byte[0x56];
        // Creates the server LOB with operation 0x110. Its returned bindData becomes the locator
        // below.
        lobInit[0x01] = 0x54;
        ExecuteMessage r = connection.newLobOperation();
        r.init(0x110, connection, lobInit, lobInit.length);
        if (includeHeader) {
            r.cursorId = 2L;
        } else {
            r.cursorId = 1L;
        }
        r.rowCount = 0x70;
        r.bindSize = 0x0a;
        r.fetchEnabled = true;
        r.scn = 10;
        r.returnCode = (short) charsetId;

        r.arrayCounts = new int[1];
        int[] idx = r.arrayCounts;
        idx[0] = 0;

        netSession.append(r);

        // The response must be received before readResponse can parse it.
        netSession.send();
        netSession.receive();

        StatusMessage response = connection.newRpcResponse();
        connection.readResponse(r, response);

        if (response.errorCode != 0 /* success */) {
            String[] params = { response.message };
            throw connection.context.errors.create(6001, params, response.getSqlState(), response.errorCode);
        }

        locator = new LobLocator(r.bindData, false, true, connection.charsetConverter, connection);
        // Recorded so that writeChars and convertBytesToChars choose the encoding that matches
        // this LOB.
        locator.setCharsetId(charsetId);
        open = true;
        // the Lob Locator is now initialized and ready for use ...
        long offset = 1L;
        // Without a separator, the source's string is copied in chunks of defaultBufferSize chars.
        // Every type code reads through getString. Example: 10000 chars with a 4096-char buffer
        // are written at 1, 4097 and 8193. The offset ends at 10001, so length is 10000.
        if (cellSeparator == null) {
            int kind = lobSource.getDescriptor().getTypeCode();
            Reader reader;
            switch (kind) {
                case 18:
                case 10:
                case 15:
                case 2:
                case 14:
                case 17:
                case 20:
                    reader = new StringReader(lobSource.getString());
                    break;
                default:
                    reader = new StringReader(lobSource.getString());
                    break;
            }
            char[] buffer = new char[connection.defaultBufferSize];
            try {
                int count = 0;
                while ((count = reader.read(buffer)) > 0) {
                    writeChars(offset, buffer, 0, count, null);
                    offset = offset + count;
                }
            } catch (IOException e) {
                throw connection.context.errors.create(e);
            }
            this.lengthKnown = true;
            this.length = offset - ((long) 1);
        } else if (cellSeparator.length() != 0) {
            this.writeChars(offset, StringChars.getChars(cellSeparator), StringChars.getOffset(cellSeparator), cellSeparator.length(), delimitBytes);
            offset = offset + cellSeparator.length();
            this.length = offset - ((long) 1);
            this.lengthKnown = true;
        }
    }

    @Override
    public long getChunkSize () {
        return connection.lobChunkSize;
    }

    public boolean isCharacterLob () {
        return true;
    }

    /**
     * Searches for the pattern with dbms_lob.instr from the given start; returns -1 if not found or on error.
     */
    @Override
    public long findString (String pattern, long start) throws SQLException {
        long result = -1;
        try {
            CallableStatement cs = ((OracleConnection) connection).baseConnection.prepareCall("{?=call dbms_lob.instr(?, ?, ?, ?)}");
            cs.registerOutParameter(1, java.sql.Types.INTEGER);
            cs.setObject(2, locator.getData(), 12345);
            byte[] bytes;
            // 2000 is the same id as 0x7d0 checked in writeChars; other ids use the connection's
            // converter. Only the first 4096 encoded bytes are sent.
            if (locator.getCharsetId() == 2000) {
                bytes = pattern.getBytes("UTF-16BE");
            } else {
                bytes = connection.charsetConverter.encode(pattern);
            }
            if (bytes.length > 4096) {
                byte[] tmp = new byte[4096];
                System.arraycopy(bytes, 0, tmp, 0, 4096);
                bytes = tmp;
            }
            cs.setObject(3, bytes, 998);
            cs.setInt(4, (int) start);
            cs.setInt(5, 1);
            cs.execute();
            result = cs.getLong(1);
            cs.close();
        } catch (Exception e) {
        }
        // dbms_lob.instr returns 0 when the pattern is absent; that becomes -1.
        if (result == (long) 0) {
            return -1;
        } else {
            return result;
        }
    }

    @Override
    public long length() throws SQLException {
        // The inline char count wins over a known length. The server is asked, with function 1,
        // only when neither is available, and the answer is read from request.scn.
        if (cachedCharLength == -1) {
            loadCharsFromLocator();
        }
        if (cachedCharLength > 0) {
            return cachedCharLength;
        } else {
            if (lengthKnown) {
                return length;
            }
            NetSession session = connection.netSession;
            ExecuteMessage request;
            request = connection.newLobOperation();
            request.init(1 /* function */, connection, locator.getData(), locator.getLength());
            session.append(request);
            session.send();
            session.receive();

            StatusMessage response = connection.newRpcResponse();
            connection.readResponse(request, response);

            if (response.errorCode != 0 /* success */ ) {
                String[] params = { response.message };
                throw connection.context.errors.create(6001, params, response.getSqlState(), response.errorCode);
            }

            length = request.scn;
            lengthKnown = true;
            return length;
        }
    }

    @Override
    public void free() throws SQLException {
        // The open flag makes a second call do nothing. The descriptor is released while holding
        // the base connection's lock.
        if (open) {
            if (null != locator.descriptor) {
                synchronized (((OracleConnection) connection).baseConnection) {
                    connection.freeDescriptor(locator.descriptor);
                }
            }
            open = false;
        }
    }

    /**
     * read
     * srcOffset is 1-based!!
     */
    @Override
    public int readChars(char[] dst, int dstOffset, long srcOffset, int chars) throws SQLException {
        // first step : try to get chars out of cachedChars
        int alreadyRead = 0;
        // Inline chars, when present, answer the whole request.
        if (cachedCharLength == -1) {
            loadCharsFromLocator();
        }
        if (cachedCharLength > 0) {
            System.arraycopy(cachedChars, ((int) srcOffset) - 1, dst, dstOffset, chars);
            return chars;
        }

        // second step : try to get chars out of charBuffer
        if (cachedCharCount == -1) {
            fillCharBuffer();
        }
        // Example: 100 chars buffered and a request for 20 chars from position 91. 100 - 91 + 1 =
        // 10 is below 20, so 10 chars are copied here and the server is asked for 10 chars from
        // position 101.
        if ((cachedCharCount > 0) && (srcOffset <= cachedCharCount)) {
            if (chars <= cachedCharCount - srcOffset + 1) {
                // We have all required chars in charBuffer
                System.arraycopy(charBuffer, ((int) srcOffset) - 1, dst, dstOffset, chars);
                return chars;
            } else {
                // We have some chars in charBuffer
                alreadyRead = (int) (cachedCharCount - srcOffset + 1);
                System.arraycopy(charBuffer, ((int) srcOffset) - 1, dst, dstOffset, alreadyRead);
                srcOffset = srcOffset + alreadyRead;
                dstOffset = dstOffset + alreadyRead;
                chars = chars - alreadyRead;
            }
        }

        NetSession session = connection.netSession;

        ExecuteMessage request = connection.newLobOperation();
        request.init(2 /* function */, connection, locator.getData(), locator.getLength());
        request.fetchEnabled = true;
        // scn carries the number of chars wanted and cursorId the 1-based start position.
        request.scn = chars;
        request.cursorId = srcOffset;
        session.append(request);

        session.send();
        session.receive();

        StatusMessage response = connection.newRpcResponse();
        int execResult = connection.readResponse(request, response);

        if (response.errorCode != 0 /* success */ ) {
            String[] params = { response.message };
            throw connection.context.errors.create(6001, params, response.getSqlState(), response.errorCode);
        }

        byte[] buffer = connection.getReadBuffer();
        int bufLength = 0;
        // Example: 10 chars with a chunk size of 3 need 30 bytes. When the read buffer is smaller,
        // a new one of (30 + 1023) & ~1023 = 1024 bytes is used.
        if (buffer.length < (chars * locator.getChunkSize())) {
            buffer = new byte[(chars * locator.getChunkSize() + 1023) & ~1023];
        }
        // the data follows as a stream of packets
        if (execResult == 14) {
            try {
                if (session.getReader().remaining == 0) {
                    boolean done = false;
                    while (!done) {
                        session.getReader().skipByte();
                        done = (session.getReader().readByte() == (byte) (0x03));
                        int byteCount = session.getReader().readIntBE();
                        if (byteCount < 0 || byteCount > buffer.length - bufLength) {
                            throw connection.context.errors.create(
                                    new IOException("LOB data packet length " + byteCount + " exceeds the requested length"));
                        }
                        session.getReader().skipBytes(session.getReader().remaining);
                        session.getReader().readBytes(buffer, bufLength, byteCount);
                        bufLength = bufLength + byteCount;
                    }
                    session.getReader().remaining = 0;
                } else {
                    bufLength = session.getReader().readLengthPrefixedRange(buffer, 0, chars);
                }
            } catch (NetException ne) {
                throw exceptionGenerator.createException(ne);
            }
        }

        // A second readResponse picks up the status that follows the data.
        connection.readResponse(request, response);

        if (response.errorCode != 0 /* success */ ) {
            String[] params = { response.message };
            throw connection.context.errors.create(6001, params, response.getSqlState(), response.errorCode);
        }

        // The result adds the chars already copied from charBuffer to those decoded from the
        // server's bytes.
        return alreadyRead + this.convertBytesToChars(dst, dstOffset, buffer, 0, bufLength);
    }

    /**
     * Sends function 0x20 with the given length and resets the cached length and chars.
     */
    @Override
    public void truncate (long chars) throws SQLException {
        NetSession session = connection.netSession;

        ExecuteMessage request = connection.newLobOperation();
        request.init(0x20, connection, locator.getData(), locator.getLength());
        request.fetchEnabled = true;
        request.scn = chars;
        session.append(request);

        session.send();
        session.receive();

        StatusMessage response = connection.newRpcResponse();
        connection.readResponse(request, response);

        if (response.errorCode != 0 /* success */ ) {
            String[] params = { response.message };
            throw connection.context.errors.create(6001, params, response.getSqlState(), response.errorCode);
        }
        // The server returns an updated locator, which replaces the old one.
        locator.setData(request.bindData);
        cachedCharLength = -1;
        // reset length pointer ...
        lengthKnown = false;
        // reset internal cache ...
        chunkLength = -1;
        cachedCharCount = -1;
        // Clearing the prefetch stops a later reset with the same prefetch object from restoring
        // the old length or chunk.
        if (null != prefetch) {
            prefetch.offset = -1;
            prefetch.chunkLength = -1;
        }
        return;
    }

    /**
     * Writes chars at the given 1-based position; pre-encoded bytes, if given, may be sent instead of encoding the chars.
     */
    public int writeChars (long position, char[] chars, int offset, int chunkSize, byte[] stringBuffer) throws SQLException {
        byte[] binary = null;
        // pre-encoded bytes are used only for kind 4 with a charset other than 0x7d0. Any other
        // kind not listed leaves binary null.
        switch (locator.getLobKind()) {
            case 1 :
                binary = ByteCharCodec.encodeFirst(chars, offset, chunkSize);
                break;
            case 2 :
                binary = ByteCharCodec.encodeSecond(chars, offset, chunkSize);
                break;
            case 4 :
                if (locator.getCharsetId() == 0x7d0) { // AL16UTF16
                    binary = ByteCharCodec.encodeSecond(chars, offset, chunkSize);
                    break;
                } else {
                    // use passed-in pre-encoded data, if present
                    if (stringBuffer == null) {
                        CharConverter session = connection.charsetConverter;
                        try {
                            binary = session.encode(chars, offset, chunkSize);
                        } catch (NetException exc) {
                            throw connection.context.errors.create(exc);
                        }
                    } else {
                        binary = stringBuffer;
                    }
                    break;
                }
            case 3 :
                // Three bytes per char, marker 2 then the char big-endian: 'A' becomes [2, 0x00,
                // 0x41]. This is the form kind 3 decoding reads back.
                binary = new byte[chunkSize * 3];
                int p = 0;
                for (int s = 0; s < chunkSize; s++) {
                    binary[p++] = 2; // marker: two bytes follow
                    binary[p++] = (byte) ((chars[offset] >> 8) & 0xff);
                    binary[p++] = (byte) (chars[offset] & 0xff);
                    offset++;
                }
                break;
            default :
                break;
        }

        NetSession session = connection.netSession;

        ExecuteMessage freq = connection.newLobOperation();
        freq.init(0x40, connection, locator.getData(), locator.getLength());
        freq.fetchEnabled = true;
        // The amount (scn) is the char count, not the encoded byte count.
        freq.scn = chunkSize;
        // cursorId carries the 1-based char position to write at.
        freq.cursorId = position;
        session.append(freq);

        if (batch == null) {
            batch = new BindParameterArray();
        } else {
            batch.releaseAll();
        }
        // this is where the mystery packet is sent
        if (connection.directLobWrite && locator.isLastPacket()) {
            try {
                session.getWriter().writeByte((byte) 14);
                session.send();
                if (connection.lobPacketHeader == null) {
                    connection.lobPacketHeader = new byte[0x48];
                    connection.lobPacketHeader[connection.context.lengthOffset] = (byte) 0x48;
                    connection.lobPacketHeader[0x04] = (byte) 0x0f;
                }
                int sent = 0;
                int wrkgBuffLen;
                final int maxChunk = 8060;
                while (sent < binary.length) {
                    if ((binary.length - sent) > maxChunk) {
                        wrkgBuffLen = maxChunk;
                        connection.lobPacketHeader[0x0b] = 0x02;
                    } else {
                        wrkgBuffLen = binary.length - sent;
                        connection.lobPacketHeader[0x0b] = 0x03;
                    }
                    connection.lobPacketHeader[0x0e] = connection.lobPacketHeader[0x14] = (byte) (wrkgBuffLen >> 8);
                    connection.lobPacketHeader[0x0f] = connection.lobPacketHeader[0x15] = (byte) wrkgBuffLen;
                    connection.context.socket.getOutputStream().write(connection.lobPacketHeader, 0, connection.lobPacketHeader.length);
                    connection.context.socket.getOutputStream().write(binary, sent, wrkgBuffLen);
                    sent = sent + wrkgBuffLen;
                }
            } catch (Exception e) {
                throw connection.context.errors.create(e);
            }
        } else {
            // Other path: the bytes travel as a single bind parameter inside a data packet.
            BindParameter accessor = batch.allocate();
            accessor.init(23/* origType*/, 0, 0, 0, 0, 0, null, connection.charsetConverter);

            accessor.data = binary;
            accessor.dataLength = binary.length;
            accessor.flags = 32;

            RowDataMessage breq = connection.newDataPacket(0x0e);
            breq.setBindMetadata(batch); // this is a batch of one
            session.append(breq);
            session.send();
        }

        // Both paths wait for the server's reply here.
        session.receive();

        StatusMessage response = connection.newRpcResponse();
        connection.readResponse(freq, response);

        if (response.errorCode != 0 /* success */ ) {
            String[] params = { response.message };
            throw connection.context.errors.create(6001, params, response.getSqlState(), response.errorCode);
        }
        // The updated locator replaces the old one, and every cache built from the previous
        // contents is dropped.
        locator.setData(freq.bindData);
        cachedCharLength = -1;
        // reset length pointer ...
        lengthKnown = false;
        // reset internal cache ...
        chunkLength = -1;
        cachedCharCount = -1;
        if (null != prefetch) {
            prefetch.offset = -1;
            prefetch.chunkLength = -1;
        }

        // Returns whatever freq.scn holds after the response has been read.
        return (int) freq.scn;
    }

    /**
     * Writes chars at the given 1-based position.
     */
    @Override
    public int writeChars(long position, char[] chars, int offset, int chunkSize) throws SQLException {
        // Always encodes the chars itself, since no pre-encoded bytes are passed.
        return writeChars(position, chars, offset, chunkSize, null);
    }

}
