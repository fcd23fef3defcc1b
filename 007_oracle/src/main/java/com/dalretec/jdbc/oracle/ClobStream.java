/*
 * Implements a character large-object stream over a server-side locator. Each instance holds the
 * locator bytes and derives from them a charset form and a bytes-per-char bound, which govern how
 * chars are encoded on write and decoded on read. Reads, writes, trims, length queries and
 * searches each build one request, queue it on the connection's network session, send, receive and
 * process the reply. When the reply's error code is non-zero they raise error 6001 carrying the
 * server message. Calls that receive a new locator pass it through setLocator, which recomputes
 * the form and the inline cache; writes and trims also clear the known length so the next length
 * call asks the server.
 */
package com.dalretec.jdbc.oracle;

import com.dalretec.jdbc.oracle.net8.LobRequest;
import com.dalretec.jdbc.oracle.net8.ServerResponse;
import com.dalretec.jdbc.oracle.net8.DataMessage;
import com.dalretec.jdbc.oraclebase.OracleStatementHandle;
import com.dalretec.jdbc.oraclebase.ErrorFactory;
import com.dalretec.jdbc.oraclebase.BaseLobStream;
import com.dalretec.jdbc.oraclebase.BaseImplConnection;
import com.dalretec.jdbc.oraclebase.LobWrapper;
import com.dalretec.oracleutil.OracleSqlException;
import com.dalretec.oracleutil.CharsetConverter;
import com.dalretec.oracleutil.StringAccess;
import com.dalretec.oracleutil.CharCodec;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.sql.SQLException;

public class ClobStream extends BaseLobStream
{
    static private String footprint = "$Revision: #5 $";
    /**
     * Raw locator bytes: bytes 6 and 7 give the charset form, bytes 32-33 the charset id, and the
     * tail past byte 92 may carry an inline value.
     */
    public byte[] locator;
    private ConnectionContext connection;
    private BindParameterPool bindBatch=null;
    public int position=0;
    /**
     * Big-endian id read from locator bytes 32-33, or the client charset passed when a temporary
     * LOB is created. Ids 2000 and 31 get fixed UTF-16BE and Latin-1 handling in decode; other
     * form 3 ids use the converter.
     */
    public int charsetId=0;
    /**
     * Result of detectCharsetForm: 0 is UTF-16LE, 1 is UTF-16BE, 2 is a tagged per-char format,
     * and 3 uses the charset named by charsetId.
     */
    private int charsetForm;
    /**
     * Length in chars recorded after creation with initial data or after a server query; it is
     * valid only while lengthKnown is true, and every write or trim clears that flag.
     */
    private long knownLength=0;
    private boolean lengthKnown=false;
    /**
     * Chosen in refreshCache and used by decode for form 3 charsets other than 2000 and 31.
     */
    CharsetConverter converter;
    /**
     * Upper bound on bytes per char, used by read to size the shared LOB buffer: the converter's
     * maximum for form 3, 3 for form 2, and 2 otherwise.
     */
    private int bytesPerChar;
    /**
     * Count of chars decoded from a value carried inline in the locator; while it is positive,
     * read and length are served from cachedChars with no round trip.
     */
    private int cachedCharCount;
    private char[] cachedChars;

    /**
     * Wraps an existing locator. The charset id must be read before setLocator, because
     * refreshCache compares it with the connection's client and national charset ids.
     */
    public ClobStream(byte[] locator, ConnectionContext con) throws SQLException
    {
        super(con.base.errorFactory);
        this.connection = con;
        lengthKnown=false;
        // Big-endian 16-bit value, for example bytes 0x07 and 0xD0 give 7*256+208 = 2000.
        charsetId = ((locator[32]&0xff)<<8)+(locator[33]&0xff);
        setLocator(locator);
    }
    /**
     * Picks the converter and bytesPerChar for the current form. It then looks for a short value
     * stored at the locator's tail and, when the length and flag bytes are consistent, decodes it
     * into cachedChars.
     */
    protected void refreshCache() throws SQLException
    {
        if (charsetForm == 3)
        {
            if (charsetId == connection.implConnection.clientCharsetId)
                converter = connection.implConnection.transport.clientConverter;
            else
            if (charsetId == connection.implConnection.nationalCharsetId)
                converter = connection.implConnection.transport.nationalConverter;
            else
            {
                // A charset matching neither the client nor the national id falls back to the
                // client converter and returns without scanning the locator for inline data.
                converter = connection.implConnection.transport.clientConverter;
                bytesPerChar = converter.maxBytesPerChar();
                return;
            }
            bytesPerChar = converter.maxBytesPerChar();
        }
        else
        if (charsetForm == 2)
            bytesPerChar = 3;
        else
            bytesPerChar = 2;

        // Cleared first, so that a locator without inline data, or a connection with inlining
        // disabled, sends reads and length queries to the server.
        cachedCharCount=0;
        cachedChars=null;
        if (connection.getProperties().isInlineLobDisabled())
            return;

        // A locator of 101 bytes or fewer is too short to hold a flag byte that can sit at offset
        // 101 plus any payload.
        if (locator.length<=101)
            return;

        // short values may be carried inline in the locator; cache them when present
        boolean isValueBased = locator[7] == (byte) 0x80;

        int lengthOffset;
        int flagOffset;

        // In a value-based locator, byte 92 selects where the 2-byte length sits: type 0x21
        // carries no inline data, type 0 puts the length at 93, and any other type puts it at 94.
        // The flag byte follows the length.
        if (isValueBased)
        {
            byte inlineType = locator[92];
            if (inlineType == 0x21)
                return;
            if (inlineType == 0)
                lengthOffset=93;
            else
            if (inlineType == 1)
                lengthOffset=94;
            else
                lengthOffset=94;

            flagOffset=lengthOffset+2;
        }
        else
        {
            // Locators that are not value-based use a fixed layout: length at 94-95 and flag at
            // 101.
            lengthOffset=94;
            flagOffset=101;
        }
        // A flag byte other than 1 means no inline value is present.
        if (locator[flagOffset] != 1)
            return;

        // The length must equal exactly the bytes after the flag. Example: a 110-byte locator with
        // the flag at 101 holds 8 inline bytes, so the length field must read 8.
        int len = (locator[lengthOffset]<<8) + (locator[lengthOffset+1]&0xff);
        if (len != (locator.length-flagOffset-1))
            return;

        // The array is sized by the byte count; decode returns the actual number of chars, which
        // becomes cachedCharCount.
        cachedChars = new char[len];

        cachedCharCount = decode(cachedChars,0,locator,flagOffset+1,len);
    }
    /**
     * With bit 0x80 of byte 6 clear, the form is 3. When it is set, two specific server versions
     * choose the byte order from the server's byte order (256 gives little-endian form 0, anything
     * else form 1). Other versions below 1000000000 use the tagged form 2. Newer servers use form
     * 0 when bit 0x40 of byte 7 is set and form 1 otherwise.
     */
    private final int detectCharsetForm()
    {
        if ((locator[6] & 0x80)==0x80)
        {
            if (connection.implConnection.serverVersion==801070000L || connection.implConnection.serverVersion==801060000L)
            {
                if (connection.implConnection.serverByteOrder==256)
                    return 0;
                else
                    return 1;
            }
            else
                if (connection.implConnection.serverVersion<1000000000L)
                    return 2;
                else
                {
                    if ((locator[7] & 0x40) == 0x40)
                        return 0;
                    else
                        return 1;
                }
        }
        else
            return 3;
    }

    /**
     * Every new locator comes through here so that charsetForm and the inline cache match the
     * current bytes; detectCharsetForm must run first because refreshCache reads charsetForm.
     */
    private final void setLocator(byte[] bytes) throws SQLException
    {
        locator = bytes;
        charsetForm = detectCharsetForm();
        refreshCache();
    }

    /**
     * Converts octetlen bytes starting at in[offset] into chars at out[outoffset] according to
     * charsetForm and returns the number of chars written. A zero or negative octetlen writes
     * nothing and returns 0.
     */
    private final int decode(char[] out, int outoffset, byte[] in, int offset, int octetlen) throws SQLException
    {
        if (octetlen > 0)
        {
            int charlen=0;
            switch (charsetForm)
            {
                case 0:
                    CharCodec.decodeUtf16LE(in, offset, out, outoffset, octetlen);
                    charlen = octetlen / 2;
                    break;
                case 1:
                    CharCodec.decodeUtf16BE(in, offset, out, outoffset, octetlen);
                    charlen = octetlen / 2;
                    break;
                // Each char is preceded by a tag byte: tag 0 yields a NUL char with no payload,
                // tag 1 one payload byte, and tag 2 a big-endian two-byte payload. Example: bytes
                // 1 0x41 2 0x01 0x00 decode to 'A' and U+0100, giving charlen 2. Any other tag
                // byte is skipped.
                case 2:
                    int i = 0;
                    int limit = offset + octetlen;
                    while (offset < limit)
                    {
                        switch (in[offset++])
                        {
                            case 0:
                                out[outoffset + (i++)] = 0;
                                continue;
                            case 1:
                                out[outoffset + (i++)] = (char)(in[(offset++)] & 0xFF);
                                continue;
                            case 2:
                                try{
                                    out[outoffset + (i++)] = (char)(((int)in[(offset++)] & 0xFF) << 8 | in[(offset++)] & 0xFF);
                                }catch(ArrayIndexOutOfBoundsException exc){
                                    System.out.println("Hello");
                                }
                                continue;
                        }
                    }
                    charlen = i;
                    break;
                case 3:
                    // Charset 2000 decodes as UTF-16BE at two bytes per char, and 31 as Latin-1 at
                    // one byte per char; other ids go through the converter, which reports its own
                    // char count.
                    if (charsetId == 2000)
                    {
                        CharCodec.decodeUtf16BE(in, offset, out, outoffset, octetlen);
                        charlen = octetlen / 2;
                    }
                    else
                    if (charsetId == 31)
                    {
                        CharCodec.decodeLatin1(in, offset, out, outoffset, octetlen);
                        charlen = octetlen;
                    }
                    else
                    {
                        try
                        {
                            charlen = converter.decode(in, offset, octetlen,out, outoffset);
                        }
                        catch (Exception e)
                        {
                            throw connection.base.errorFactory.wrap(e);
                        }
                    }
                    break;
            }
            // when character translation is enabled, round-trip the chars through the session converter
            if ((charsetForm != 3)&&(connection.implConnection.translateChars))
            {
                // Only forms 0 to 2 are affected. Any failure in the round trip is ignored and
                // leaves the chars as first decoded, and the returned count is still the one from
                // the first decode.
                CharsetConverter xlator = connection.implConnection.sessionConverter;
                try
                {
                    byte[] tmpbytes = xlator.encode(out, outoffset, charlen);
                    xlator.decode(tmpbytes,0,tmpbytes.length,out, outoffset);
                }
                catch (Exception e)
                {
                }
            }
        return charlen;
        }
        return 0;
    }
    /**
     * Creates a temporary LOB on the server with the given client charset and adopts the locator
     * the server returns. It then fills the LOB from initialData, or from the wrapper's value when
     * initialData is null. A non-null empty initialData leaves the LOB empty and its length
     * unknown.
     */
    public ClobStream(ConnectionContext con, LobWrapper lobwrapper,int clientCS,boolean isClob, String initialData, byte[] initialDataBytes) throws SQLException
    {
        super(con.base.errorFactory);
        this.connection = con;

        com.dalretec.jdbc.oracle.net8.NetSession net = this.connection.implConnection.netSession;

        charsetId = clientCS;

        // This buffer is sent as bind data; after processing, the server's locator is taken from
        // operation.bindData.
        locator = new byte[86];
        locator[1]=0x54;

        LobRequest operation = connection.implConnection.newLobRequest();
        operation.setArgs(272,connection.implConnection,null);
        operation.bindData = locator;
        // The offset field is 2 when isClob is true and 1 otherwise.
        if (isClob)
            operation.offset = 2;
        else
            operation.offset = 1;
        operation.lobType = 112;
        operation.duration = 10;
        operation.amountPresent = true;
        operation.amount = 10;
        operation.charsetPresent = true;
        operation.charsetId = (short)clientCS;

        operation.flags = new int[1];
        operation.flags[0] = 0;
        net.queue(operation);
        net.send();
        net.receive();
        ServerResponse result = connection.implConnection.newResponse();
        connection.implConnection.processResponse(operation, result);

        if (result.errorCode != 0)
        {
            String[] args = new String[1];
            args[0] = result.errorMessage;
            throw this.connection.base.errorFactory.create(6001,args,
                    result.getSqlState(), result.errorCode);
        }

        // This must run before any writeChars, since the write encoding depends on the form
        // derived from the new locator.
        setLocator(operation.bindData);

        long position = 1; // LOB positions are 1-based

        if (initialData == null)
        {
            Reader reader;

            int type = lobwrapper.getType();

            // Wrapper types in this list are read through a character stream; any other type is
            // first turned into one string.
            if (type == 18 || type == 10
                    || type == 15 || type == 2
                    || type == 14 || type == 17 || type == 20)
            {
                reader = lobwrapper.getCharacterStream(-1, ((BaseImplConnection)connection.implConnection).connectionOptions, connection.base.errorFactory);
            }
            else
            {
                reader = new StringReader(lobwrapper.getString(-1, connection.base.errorFactory));
            }

            // Copies the value chunk by chunk, advancing the 1-based position by the chars
            // written. Example: 10000 chars read 4096 at a time are written at positions 1, 4097
            // and 8193, ending at 10001, so knownLength is 10000.
            char[] chunk = con.implConnection.getCharBuffer();
            int len = 0;
            try
            {

                while ((len = reader.read(chunk)) > 0)
                {
                    writeChars(position, chunk, 0, len,null);
                    position += len;
                }
            }
            catch (IOException exc)
            {
                throw this.connection.base.errorFactory.wrap(exc);
            }
            // Set after the loop because each writeChars call clears lengthKnown.
            lengthKnown=true;
            knownLength=position-1;
        }
        else if (initialData.length() != 0)
        {
            // When initialDataBytes is supplied, writeChars sends it unchanged for form 3 charsets
            // other than 2000 instead of encoding the chars.
            writeChars(position, StringAccess.getChars(initialData), StringAccess.getOffset(initialData), initialData.length(),initialDataBytes);
            position += initialData.length();
            knownLength=position-1;
            lengthKnown=true;
        }
    }

    @Override
    public long getChunkSize() {
        return connection.implConnection.lobChunkSize;
    }

    @Override
    public boolean isCharStream()
    {
        return true;
    }

    /**
     * Runs dbms_lob.instr in an anonymous block with four bound inputs and one output. It returns
     * the position of the first occurrence at or after startPos, or -1 when the server returns 0.
     */
    @Override
    public long indexOf(String searchString, long startPos)
            throws SQLException
    {
        int offset = (int) startPos;
        byte[] pattern;
        try
        {
            // The pattern is encoded the way the LOB stores chars: UTF-16BE for charset 2000,
            // otherwise through the session charset converter. An unsupported encoding becomes
            // error 1009.
            if (charsetId == 2000)
                pattern = searchString.getBytes("UTF-16BE");
            else
                pattern = connection.implConnection.netSession.charsetInfo.getConverter().encode(searchString);
        }
        catch (UnsupportedEncodingException exc)
        {
            ErrorFactory e = connection.base.errorFactory;
            throw e.wrap(
                    new OracleSqlException(1009));
        }
        catch (OracleSqlException exc)
        {
            throw connection.base.errorFactory.wrap(exc);
        }
        com.dalretec.jdbc.oracle.net8.NetSession net = connection.implConnection.netSession;

        com.dalretec.jdbc.oracle.net8.SqlRequest cursor = new com.dalretec.jdbc.oracle.net8.SqlRequest(connection.implConnection);
        cursor.setOptions(1065);
        cursor.setSql("begin :rslt := dbms_lob.instr(:lctr,:ptrn,:offset,:occ); end;");
        cursor.setExecOptions(connection.implConnection.getExecOptions());
        // The pool is shared with writeChars and reset per call; binds are then added in the order
        // of the placeholders in the SQL text: result, locator, pattern, offset and occurrence.
        if (bindBatch == null)
            bindBatch = new BindParameterPool();
        else
            bindBatch.reset();

        BindParameter retBind = bindBatch.next();
        retBind.init(6, 0, 0, 16, 0, 0, null, connection.base.sessionInfo);
        retBind.flags = 16;
        BindParameter lobBind = bindBatch.next();
        lobBind.init(112, 0, 0, locator.length, 0, 0, null, connection.base.sessionInfo);
        lobBind.data = locator;
        lobBind.dataLength = locator.length;
        lobBind.flags = 32;

        // value to search for
        BindParameter ptrnBind = bindBatch.next();
        // The bind length is capped at 4096 bytes, so a 5000-byte pattern binds only its first
        // 4096 bytes.
        int len = (4096 >= pattern.length) ? pattern.length : 4096;
        ptrnBind.init(1, 0, 0, len, 0, 0, null, connection.base.sessionInfo);
        ptrnBind.data = pattern;
        ptrnBind.dataLength = len;
        ptrnBind.flags = 32;

        // search offset
        BindParameter offsetBind = bindBatch.next();
        offsetBind.init(6, 0, 0, 16, 0, 0, null, connection.base.sessionInfo);
        // Offset and occurrence are sent in the numeric format written by OracleNumber.encode into
        // a 22-byte buffer; its return value is the length actually used.
        byte[] numEnc = new byte[22];
        int valLen = OracleNumber.encode(numEnc, 0, offset);
        offsetBind.data = numEnc;
        offsetBind.dataLength = valLen;
        offsetBind.flags = 32;

        // occurrence to find
        BindParameter occBind = bindBatch.next();
        occBind.init(6, 0, 0, 16, 0, 0, null, connection.base.sessionInfo);
        numEnc = new byte[22];
        valLen = OracleNumber.encode(numEnc, 0, 1);
        occBind.data = numEnc;
        occBind.dataLength = valLen;
        occBind.flags = 32;

        cursor.setBinds(bindBatch);
        net.queue(cursor);

        // The data message queued after the statement carries the bind values; after an error-free
        // reply it is read back to fill the result bind, params[0].
        DataMessage dance = connection.implConnection.newDataMessage(7);
        dance.setBinds(bindBatch);
        net.queue(dance);

        net.send();
        net.receive();
        ServerResponse resp = connection.implConnection.newResponse();
        connection.implConnection.processResponse((com.dalretec.jdbc.oracle.net8.NetMessage)null,resp);
        if (resp.errorCode != 0)
        {
            String[] args = new String[1];
            args[0] = resp.errorMessage;
            throw connection.base.errorFactory.create(6001,args,
                    resp.getSqlState(), resp.errorCode);
        }
        else
        {
            net.readMessage(dance);
            BindParameter ret=bindBatch.params[0];
            long found = OracleNumber.decodeLong(ret.getData(connection.base.errorFactory),
                    ret.getDataLength(connection.base.errorFactory),connection.base.errorFactory);
            // A server result of 0 means the pattern was not found and maps to -1.
            return (found==0)?-1:found;
        }
    }

    /**
     * Returns the length of the CLOB in characters.
     *
     * @return the cached, known or server-reported length
     * @throws SQLException if the server reports an error
     */
    @Override
    public long length() throws SQLException
    {
        // Checks a positive inline char count first, then a locally known length. Only otherwise
        // does it ask the server, whose reply puts the length in the amount field; that value is
        // kept until the next write or trim.
        if (cachedCharCount > 0)
            return cachedCharCount;

        if (lengthKnown)
            return knownLength;

        com.dalretec.jdbc.oracle.net8.NetSession net = connection.implConnection.netSession;

        LobRequest operation = connection.implConnection.newLobRequest();
        operation.setArgs(1, connection.implConnection, locator);
        net.queue(operation);
        net.send();
        net.receive();
        ServerResponse result = connection.implConnection.newResponse();
        connection.implConnection.processResponse(operation, result);

        if (result.errorCode != 0)
        {
            String[] args = new String[1];
            args[0] = result.errorMessage;

            throw connection.base.errorFactory.create(6001,
                    args, result.getSqlState(), result.errorCode);
        }
        knownLength = operation.amount;
        lengthKnown = true;
        return knownLength;
    }

    /**
     * Does nothing; the instance keeps no stream open between calls.
     */
    @Override
    public void close() throws SQLException
    {
    }

    /**
     * Reads charlen chars starting at 1-based charpos into out and returns the number of chars
     * decoded. With an inline value the chars are copied straight from cachedChars, with charpos 1
     * mapping to index 0.
     */
    @Override
    public int read(char[] out, int outoffset, long charpos, int charlen)
            throws SQLException
    {
        if (cachedCharCount > 0)
        {
            System.arraycopy(cachedChars,(int)charpos-1,out,outoffset,charlen);
            return charlen;
        }

        com.dalretec.jdbc.oracle.net8.NetSession net = connection.implConnection.netSession;

        LobRequest operation = connection.implConnection.newLobRequest();
        operation.setArgs(2, connection.implConnection, locator);
        operation.bindData = locator;
        operation.amountPresent = true;
        operation.amount = charlen;
        operation.offset = charpos;

        net.queue(operation);
        net.send();
        net.receive();
        ServerResponse result = connection.implConnection.newResponse();
        // The next message type is peeked before processing. Only type 14 carries LOB bytes, which
        // must be read into the buffer before processResponse consumes the rest of the reply.
        int cursor = net.peekMessageType();

        if (result.errorCode != 0)
        {
            String[] args = new String[1];
            args[0] = result.errorMessage;

            throw connection.base.errorFactory.create(6001,
                    args, result.getSqlState(), result.errorCode);
        }

        byte[] octetbytes;
        int octetread = 0;

        // The connection's shared lobBuffer is reused. If it is too small, it is replaced by one
        // of charlen*bytesPerChar rounded up to a multiple of 1024 and stored back. Example: 1000
        // chars at 3 bytes need 3000 bytes, so a 3072-byte buffer is allocated.
        octetbytes = ((OracleImplConnection)((OracleStatementHandle)connection).parentConnection).lobBuffer;
        if (octetbytes.length < (charlen*bytesPerChar))
        {
            octetbytes = new byte[(((charlen*bytesPerChar) + 1023) & ~1023)];
            ((OracleImplConnection)((OracleStatementHandle)connection).parentConnection).lobBuffer=octetbytes;
        }

        if (cursor == 14)
        {
            DataMessage dance = connection.implConnection.newDataMessage(7);
            net.readMessage(dance);
            octetread = dance.readBytes(octetbytes, charlen, net.input, super.streamContext);
        }

        connection.implConnection.processResponse(operation, result);

        if (result.errorCode != 0)
        {
            String[] args = new String[1];
            args[0] = result.errorMessage;

            throw connection.base.errorFactory.create(6001,
                    args, result.getSqlState(), result.errorCode);
        }

        // Only the bytes actually received are decoded, so the returned count reflects what the
        // server sent rather than charlen.
        return decode(out, outoffset, octetbytes, 0, octetread);
    }

    /**
     * Truncates the LOB to lengthInChars on the server, adopts the locator in the reply and
     * forgets the known length.
     */
    @Override
    public void trim(long lengthInChars) throws SQLException
    {
        com.dalretec.jdbc.oracle.net8.NetSession net = connection.implConnection.netSession;

        LobRequest operation = connection.implConnection.newLobRequest();
        operation.setArgs(32, connection.implConnection, locator);
        operation.amountPresent = true;
        operation.amount = lengthInChars;

        net.queue(operation);
        net.send();
        net.receive();
        ServerResponse result = connection.implConnection.newResponse();
        connection.implConnection.processResponse(operation, result);

        if (result.errorCode != 0)
        {
            String[] args = new String[1];
            args[0] = result.errorMessage;
            throw connection.base.errorFactory.create(6001,
                    args, result.getSqlState(), result.errorCode);
        }

        setLocator(operation.bindData);

        lengthKnown=false;
    }

    /**
     * Despite its name, octetlen counts chars. They are taken from chars[offset], encoded in the
     * LOB's form and written at 1-based toFromPos in one LOB request followed by a data message.
     * Returns the amount the server reports back.
     */
    public int writeChars(long toFromPos, char[] chars,
                          int offset, int octetlen, byte[] ascbytes)
            throws SQLException
    {
        byte[] octetbytes=null;
        switch (charsetForm)
        {
            case 0:
                octetbytes = CharCodec.encodeUtf16LE(chars, offset, octetlen);
                break;

            case 1:
                octetbytes = CharCodec.encodeUtf16BE(chars, offset, octetlen);
                break;
            // Mirrors the tag-2 case of decode: every char becomes tag 2 followed by its high and
            // low bytes, 3 bytes each. Example: 'A' encodes as 2 0x00 0x41.
            case 2:
                octetbytes = new byte[octetlen*3];
                int i=0;
                for(int o=0;o<octetlen;o++)
                    {
                        octetbytes[i++] = 2;
                        octetbytes[i++] = (byte)((chars[offset]>>8) & 0xff);
                        octetbytes[i++] = (byte)(chars[offset] & 0xff);
                        offset++;
                    }
                break;
            case 3:
                if (charsetId == 2000)
                    octetbytes = CharCodec.encodeUtf16BE(chars, offset, octetlen);
                else
                {
                    // Bytes the caller already encoded bypass encoding; otherwise a new converter
                    // from the transport's charset info encodes the chars.
                    if (ascbytes==null)
                    {
                        CharsetConverter xlator = connection.implConnection.transport.getCharsetInfo().createConverter();
                        try
                        {
                            octetbytes = xlator.encode(chars, offset, octetlen);
                        }
                        catch (OracleSqlException exc)
                        {
                            throw connection.base.errorFactory.wrap(exc);
                        }
                    }
                    else
                        octetbytes=ascbytes;
                }
                break;
        }
        com.dalretec.jdbc.oracle.net8.NetSession net = connection.implConnection.netSession;

        LobRequest operation = connection.implConnection.newLobRequest();
        operation.setArgs(64, connection.implConnection, locator);
        operation.bindData = locator;
        operation.amountPresent = true;
        operation.amount = octetlen;
        operation.offset = toFromPos;

        net.queue(operation);

        // Shares the bind pool with indexOf; reset discards binds left from the previous call
        // before the single data bind is added.
        if (bindBatch == null)
            bindBatch = new BindParameterPool();
        else
            bindBatch.reset();

        BindParameter data = bindBatch.next();
        data.init(23, 0, 0, 0, 0, 0, null, connection.base.sessionInfo);
        data.data = octetbytes;
        data.dataLength = octetbytes.length;
        data.flags = 32;

        DataMessage dance = connection.implConnection.newDataMessage(14);
        dance.setBinds(bindBatch);
        net.queue(dance);

        net.send();
        net.receive();
        ServerResponse result = connection.implConnection.newResponse();
        connection.implConnection.processResponse(operation, result);
        if (result.errorCode != 0)
        {
            String[] args = new String[1];
            args[0] = result.errorMessage;
            throw connection.base.errorFactory.create(6001,
                    args, result.getSqlState(), result.errorCode);
        }
        // The locator from the reply is adopted, and the known length is dropped because the write
        // may have extended the LOB.
        setLocator(operation.bindData);
        lengthKnown=false;
        return (int) (operation.amount);
    }


    /**
     * Passes no precomputed bytes, so writeChars always encodes the chars itself.
     */
    @Override
    public int write(long toFromPos, char[] chars,
                     int offset, int strlen)
            throws SQLException
    {
        return writeChars(toFromPos,chars,offset,strlen,null);
    }

}
