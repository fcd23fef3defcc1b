/*
 * Holds character data supplied through a reader and sends it as a parameter. If the data type is
 * streamed, this object is handed to the data type itself; otherwise every character is first
 * encoded into an in-memory byte source. readChars and readFromStream share the position and
 * char-buffer state. readChars moves through the reader by character index, and readFromStream
 * pulls chunks through readChars. After convertStream fills byteBuffer the reader is dropped, so
 * readBytes serves the encoded bytes instead.
 */
package com.dalretec.jdbc.db2.data;

import com.dalretec.db2util.CharEncoder;
import com.dalretec.db2util.Db2ByteBuffer;
import com.dalretec.db2util.Db2ByteSource;
import com.dalretec.db2util.Db2Exception;
import com.dalretec.db2util.Db2UtilSource;
import com.dalretec.jdbc.db2.DB2ImplConnection;
import com.dalretec.jdbc.db2.drda.DrdaColumnDescriptor;
import com.dalretec.jdbc.db2.drda.DrdaConfig;
import com.dalretec.jdbc.db2.drda.DrdaConstants;
import com.dalretec.jdbc.db2.drda.DrdaQuery;
import com.dalretec.jdbc.db2.drda.DrdaReader;
import com.dalretec.jdbc.db2.drda.DrdaRequest;
import com.dalretec.jdbc.db2.drda.DrdaWriter;
import com.dalretec.jdbc.db2.drda.datatypes.DrdaDataTypes;
import com.dalretec.jdbc.db2base.BaseConnection;
import com.dalretec.jdbc.db2base.BaseDriverContext;
import com.dalretec.jdbc.db2base.Db2AbstractStreamReader;
import com.dalretec.jdbc.db2base.Db2AbstractValue;

import java.io.IOException;
import java.sql.SQLException;

/**
 * Represents character stream data.
 */
public class Db2CharacterStreamReader extends Db2AbstractStreamReader implements WritableValue {

    private static String revision = "$Revision: #5 $";

    public Db2CharacterStreamReader(BaseConnection connection, CharEncoder converter) {
        setConnection(connection);
        // The connection context is cast to DB2ImplConnection to reach drdaConfig, whose sqlErrors
        // translator turns IOExceptions from flush and readFromStream into SQLExceptions.
        this.exceptionFactory = ((DB2ImplConnection)connection.context).drdaConfig;
        this.converter = converter;
    }

    /**
     * A charCount of -1 means no characters have been counted yet, and a null byteBuffer means
     * convertStream must read and encode the reader again.
     */
    public void reset() {
        position = 0;
        bufferRemaining = 0;
        bufferOffset = 0;
        charCount = -1;
        byteBuffer = null;
    }

    public void flush() throws SQLException {
        try {
            position = 0;
            bufferRemaining = 0;
            bufferOffset = 0;
            charCount = -1;
            // An encoded byteBuffer is kept; the reader is rewound with reset() only while nothing
            // has been encoded, so later reads start from character 0.
            if (byteBuffer == null)
                reader.reset();
        } catch (IOException e) {
            throw exceptionFactory.sqlErrors.translate(e);
        }
    }

    @Override
    public final void setData(int sqlType, Object data) throws SQLException {
        // reset runs before the superclass stores the new data, so no encoded bytes or read
        // position from the previous value carry over.
        reset();
        super.setData(sqlType, data);
    }

    @Override
    public void setValue(Db2AbstractValue input) throws SQLException {
        reset();
        super.setValue(input);
    }

    public void readRowData(DrdaRequest request, DrdaReader reader, DrdaColumnDescriptor column) throws SQLException, Db2Exception {
        // Values of this kind are only written; reading row data into them raises an internal
        // error.
        throw column.dataTypes.newInternalError();
    }

    public void readParameterData(DrdaRequest request, DrdaReader reader, DrdaColumnDescriptor column) throws SQLException, Db2Exception {
        throw column.dataTypes.newInternalError();
    }

    public final void writeParameterData(DrdaRequest request, DrdaWriter writer, DrdaColumnDescriptor column) throws SQLException, Db2Exception {
        // Value bytes follow only when writeBoolean returns false. A streamed type gets this
        // object, an encoded byteBuffer is sent as is, and otherwise the whole reader is first
        // encoded with the type's defaultEncoder.
        if (!DrdaDataTypes.writeBoolean(writer, nullable)) {
            if (column.dataTypes.streamed)
                column.dataTypes.writeValue(request, writer, column, this);
            else if (byteBuffer != null)
                column.dataTypes.writeByteSource(request, writer, column, byteBuffer);
            else {
                convertStream(column.dataTypes.defaultEncoder);
                column.dataTypes.writeByteSource(request, writer, column, byteBuffer);
            }
        }
    }

    public void writeValue(DrdaRequest request, DrdaWriter writer, DrdaColumnDescriptor column, short lob, int scale) throws SQLException, Db2Exception {
        column.dataTypes.writeLobValue(request, writer, column, this, lob, scale);
    }

    public final int getLength() throws SQLException {
        // -1 means the byte length is unknown until convertStream has encoded the characters.
        return byteBuffer == null ? -1 : (int)byteBuffer.getLength();
    }

    public final int convertStream(CharEncoder converter) throws SQLException {
        // Encoding happens once; later calls return the cached length whatever converter is
        // passed.
        if (byteBuffer == null) {
            byteBuffer = new Db2ByteSource();
            if (charBuffer.length < 8191)
                charBuffer = new char[8191];
            // The byte buffer is sized for a full 8191-char chunk at the worst ratio; a converter
            // with up to 3 bytes per char needs 24573 bytes.
            int bytes = 8191 * converter.getMaxBytesPerChar();
            if (encodedBuffer.length < bytes)
                encodedBuffer = new byte[bytes];
            try {
                charCount = 0;
                int r;
                // Each chunk is added to charCount, then encoded; encode's return value, the bytes
                // written, is reused in r for the append.
                while ((r = reader.read(charBuffer, 0, 8191)) != -1) {
                    charCount += r;
                    r = converter.encode(charBuffer, 0, r, encodedBuffer, 0);
                    byteBuffer.append(encodedBuffer, 0, r);
                }
                // With the reader cleared, hasStream returns false from here on.
                reader = null;
            } catch (Exception e) {
                throw ((BaseDriverContext)connection.context).sqlErrors.translate(e);
            }
        }
        return (int)byteBuffer.getLength();
    }

    public void rejectNull(boolean reject) throws SQLException {
        if (reject)
            throw DrdaDataTypes.unsupportedConversionError(getClass().toString(), "null");
    }

    public final void setBooleanValue(boolean b) {
    }

    public final boolean getBooleanValue() {
        return false;
    }

    public final void setLong(long stream) {
    }

    public final long getLong() {
        return byteBuffer != null ? byteBuffer.getLength() : -1;
    }

    public final byte[] getBytes() {
        return null;
    }

    public final void setBytes(byte[] data) {
    }

    public final void setNullFlag(boolean isNull) {
    }

    public final void setByte(byte data) {
    }

    public final byte getByte() {
        return 0;
    }

    public final Db2ByteSource getInputStream() {
        return byteBuffer;
    }

    public final void setInputStream(final Db2ByteSource stream) {
    }

    public final Db2ByteBuffer getReader() throws SQLException {
        throw DrdaDataTypes.internalError("getCharBuffer is not supported on DB2DataCharacterStreamReader");
    }

    public final void setReader(final Db2ByteBuffer reader) throws SQLException {
        throw DrdaDataTypes.internalError("setCharBuffer is not supported on DB2DataCharacterStreamReader");
    }

    public final CharEncoder getDescriptor() {
        return converter;
    }

    public WritableValue copy() {
        return new Db2CharacterStreamReader(connection, converter);
    }

    public final int readBytes(long position, byte[] buffer, int offset, int length) throws Db2Exception, SQLException {
        return byteBuffer != null ? byteBuffer.readBytes(position, buffer, offset, length) : -1;
    }

    /**
     * When the requested position is ahead, the reader skips forward; when it is behind, it is
     * reset to its mark and skips from the start.
     */
    public final int readChars(long position, char[] target, int offset, int length) throws Db2Exception, SQLException {
        try {
            if (byteBuffer != null)
                throw DrdaDataTypes.internalError("readChars not supported on instances that have already been transliterated.");
            // The mark is set only at position 0 and with an unbounded limit. For example, after
            // reading to 100 and asking for 40, reset returns to character 0 and 40 chars are
            // skipped.
            if (this.position == 0 && reader.markSupported())
                reader.mark(Integer.MAX_VALUE);
            if (this.position < position) {
                skipReader(position - this.position);
            } else if (this.position != position) {
                reader.reset();
                skipReader(position);
            }
            if ((length = reader.read(target, offset, length)) == -1)
                return -1;
            // position records the char after the last one returned, so sequential calls need no
            // skip.
            this.position = position + length;
            return length;
        } catch (IOException e) {
            throw ((BaseDriverContext)connection.context).sqlErrors.translate(e);
        }
    }

    /**
     * skip may return 0 before the end, so one char is read to make progress. At end of stream,
     * skipping stops early.
     */
    private void skipReader(long n) throws IOException {
        while (n > 0) {
            long skipped = reader.skip(n);
            if (skipped <= 0) {
                if (reader.read() == -1) { return; }
                skipped = 1;
            }
            n -= skipped;
        }
    }

    public final boolean hasStream() {
        // Re-reading works only while a reader remains and supports mark, since both read paths
        // rewind with reset.
        return reader != null && reader.markSupported();
    }

    @Override
    public final boolean matchesType(int sqlType) {
        return (sqlType == this.sqlType || sqlType == 18);
    }


    public void setStream(DrdaQuery query) throws SQLException {
    }

    /**
     * Fills the caller's bytes with encoded data, keeping up to 32767 decoded chars between calls.
     * bufferOffset marks where the unconsumed chars start, and bufferRemaining counts them.
     */
    public int readFromStream(Db2UtilSource source, byte[] buffer, int offset, int length, boolean readFirst) throws Db2Exception, SQLException {

        // readFirst restarts from character 0, rewinding if anything was read, and discards
        // leftover chars.
        if (readFirst) {
            if (charBuffer.length < 32767)
                charBuffer = new char[32767];
            if (position != 0) {
                try {
                    reader.reset();
                    position = 0;
                } catch (IOException e) {
                    throw exceptionFactory.sqlErrors.translate(e);
                }
            }
            bufferRemaining = 0;
        }
        if (bufferRemaining == 0) {
            bufferOffset = 0;
            // At end of input, encodeInto is called once more with no chars and the final flag
            // true before -1 is returned.
            if ((bufferRemaining = readChars(position, charBuffer, bufferOffset, 32767)) == -1) {
                source.encodeInto(null, 0, 0, null, 0, 0, true);
                return -1;
            }
        }
        // encodeInto may use fewer chars than it was given when the output fills. For example,
        // 32767 held and 1000 consumed leaves offset 1000 and 31767 for the next call.
        length = source.encodeInto(charBuffer, bufferOffset, bufferRemaining, buffer, offset, length, false);
        int consumed = source.getConsumed();
        bufferRemaining -= consumed;
        bufferOffset += consumed;

        return length;
    }

    private long position = 0;
    private long charCount = -1;
    /**
     * Holds the encoded bytes of the whole reader once convertStream has run, and is null before
     * that.
     */
    private Db2ByteSource byteBuffer = null;
    private int bufferOffset = 0;
    private int bufferRemaining = 0;
    private char[] charBuffer = DrdaConstants.EMPTY_CHARS;
    private byte[] encodedBuffer = DrdaConstants.EMPTY_BYTES;
    protected CharEncoder converter;
    private DrdaConfig exceptionFactory;
}
