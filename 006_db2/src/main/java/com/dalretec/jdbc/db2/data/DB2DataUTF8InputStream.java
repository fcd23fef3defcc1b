package com.dalretec.jdbc.db2.data;

import com.dalretec.jdbc.db2.DB2ImplConnection;
import com.dalretec.jdbc.db2base.BaseConnection;
import com.dalretec.jdbc.db2base.BaseStreamValue;
import com.dalretec.jdbc.db2base.BaseDataValue;
import com.dalretec.db2util.CharEncoder;
import com.dalretec.db2util.Db2ByteSource;
import com.dalretec.db2util.Db2Exception;
import com.dalretec.jdbc.db2.drda.DrdaColumnDescriptor;
import com.dalretec.jdbc.db2.drda.DrdaConfig;
import com.dalretec.jdbc.db2.drda.DrdaConstants;
import com.dalretec.jdbc.db2.drda.DrdaReader;
import com.dalretec.jdbc.db2.drda.DrdaRequest;
import com.dalretec.jdbc.db2.drda.DrdaWriter;
import com.dalretec.jdbc.db2.drda.datatypes.DrdaDataTypes;
import com.dalretec.jdbc.db2base.BaseImplConnection;

import java.sql.SQLException;

/**
 * An input stream value that assumes that its incoming data is UTF8.
 */
public class DB2DataUTF8InputStream extends BaseStreamValue implements DB2DataValue {
    /**
     * Kept only as a marker string; nothing in this class reads it.
     */
    private static String revision = "$Revision: #1 $";

    private Db2ByteSource buffer = null;
    private DrdaConfig session;
    private byte[] byteBuffer = DrdaConstants.INITIAL_BYTES;
    private char[] charBuffer = DrdaConstants.INITIAL_CHARS;
    private int count;
    private CharEncoder defaultCodec;
    private CharEncoder codec;

    /**
     * Takes the session and its default codec from the connection's context, so the context must
     * be a DB2ImplConnection or the cast fails.
     */
    public DB2DataUTF8InputStream(BaseConnection connection) {
        initialize(connection);
        session = ((DB2ImplConnection)connection.context).session;
        defaultCodec = session.defaultCodec;
    }

    /**
     * Returns the value to the unconverted state: no buffered data, no target codec, and count -1,
     * which is why getLength reports -1 afterwards.
     */
    public void reset() {
        count = -1;
        buffer = null;
        codec = null;
    }

    /**
     * If data for this stream was converted to an encoding other than the session's, converts it back to the
     * default encoding and makes it the stream of this value; otherwise resets the stream.
     */
    public void flush() throws SQLException {
        try {
            if (buffer == null) {
                stream.reset();
            } else if (codec != null && codec != session.sessionCodec) {
                // Data buffered in a codec other than the session codec is decoded and re-encoded
                // with defaultCodec, and the result becomes the new stream.
                Db2ByteSource newBuffer = new Db2ByteSource();
                int length = (int) buffer.getLength();
                // Sizing the char buffer to the byte length is enough, because one byte decodes to
                // at most one char.
                if (charBuffer.length < length) charBuffer = new char[length];
                if (byteBuffer.length < length) byteBuffer = new byte[length];
                int read = buffer.readBytes(0, byteBuffer, 0, length);
                int decoded = codec.decode(byteBuffer, 0, read, charBuffer, 0);
                // byteBuffer is grown to hold the widest possible result of the default encoding
                // before encoding back into it.
                int needed = decoded * defaultCodec.maxBytesPerChar();
                if (byteBuffer.length < needed) byteBuffer = new byte[needed];
                int encoded = defaultCodec.encode(charBuffer, 0, decoded, byteBuffer, 0);
                newBuffer.writeBytes(0, byteBuffer, 0, encoded);
                stream = newBuffer.toInputStream();
                // After the rebuild the buffer is cleared, so a later convertStream call reads the
                // new stream again instead of returning the old length.
                reset();
            }
        } catch (Exception e) {
            throw session.errors.wrap(e);
        }
    }

    @Override
    public final void setObject(int type, Object value) throws SQLException {
        // Setting a new object makes any earlier conversion stale, so the buffer and codec are
        // dropped first.
        reset();
        super.setObject(type, value);
    }

    @Override
    public void setStreamSource(BaseDataValue source) throws SQLException {
        reset();
        super.setStreamSource(source);
    }

    public void readRowData(DrdaRequest request, DrdaReader reader, DrdaColumnDescriptor column)
      throws SQLException, Db2Exception
    {
        throw DrdaDataTypes.unsupported("readRowData not yet implemented on DB2DataUTF8InputStream");
    }

    public void readParameterData(DrdaRequest request, DrdaReader reader, DrdaColumnDescriptor column)
      throws SQLException, Db2Exception
    {
        throw DrdaDataTypes.unsupported("readParameterData not yet implemented on DB2DataUTF8InputStream");
    }

    public final void writeParameterData(DrdaRequest request, DrdaWriter writer, DrdaColumnDescriptor column)
      throws SQLException, Db2Exception
    {
        // Only a null can be written; a non-null value always throws.
        if (!DrdaDataTypes.writesNull(writer, nullFlag))
            throw DrdaDataTypes.unsupported("writeParameterData not yet implemented on DB2DataUTF8InputStream");
    }

    public final int getLength() throws SQLException {
        if (buffer == null) return -1;
        return (int)buffer.getLength();
    }

    /**
     * Converts the incoming data from this DB2DataValue's defaultCodec to the given encoding. The underlying
     * stream is consumed and discarded by the conversion.
     *
     * @param encoder    the encoding format into which to convert the data from the current encoding
     * @return the number of bytes to which the data in this DB2DataValue has been converted
     * @throws SQLException on an IO or encoding error while reading or converting the original stream.
     */
    public final int convertStream(CharEncoder encoder) throws SQLException {
        // A second call returns the cached length, even when it asks for a different encoder,
        // because the source stream was already consumed.
        if (buffer != null) return (int)buffer.getLength();
        try {
            codec = encoder;
            buffer = new Db2ByteSource();
            if (encoder == defaultCodec) {
                // When the target matches the default codec, the bytes are copied unchanged with
                // no decode step.
                buffer.writeStream(0, stream);
                stream = null;
                count = -1;
                return (int)buffer.getLength();
            }
            // Convert bytes from default to given encoder as read.
            if (charBuffer.length < 8191) charBuffer = new char[8191];
            int s = 8191*encoder.maxBytesPerChar();
            if (byteBuffer.length < s) byteBuffer = new byte[s];

            int read;
            int carry = 0;
            byte[] tail = new byte[4];
            long offset = 0;
            while ((read = stream.read(byteBuffer, carry, 8191 - carry)) != -1) {
                // Trailing bytes of a multi-byte character split across two reads are held back
                // and decoded together with the next chunk.
                int total = carry + read;
                int complete = completeUtf8Length(byteBuffer, total);
                carry = total - complete;
                System.arraycopy(byteBuffer, complete, tail, 0, carry);
                int decoded = defaultCodec.decode(byteBuffer, 0, complete, charBuffer, 0);
                // count starts at -1 after reset, so the total ends one below the number of
                // decoded chars. For example, 10 chars leaves count at 9.
                count += decoded;
                int encoded = encoder.encode(charBuffer, 0, decoded, byteBuffer, 0);
                buffer.writeBytes(offset, byteBuffer, 0, encoded);
                offset += encoded;
                System.arraycopy(tail, 0, byteBuffer, 0, carry);
            }
            if (carry > 0) {
                int decoded = defaultCodec.decode(byteBuffer, 0, carry, charBuffer, 0);
                count += decoded;
                int encoded = encoder.encode(charBuffer, 0, decoded, byteBuffer, 0);
                buffer.writeBytes(offset, byteBuffer, 0, encoded);
            }
            stream = null;
            return (int)buffer.getLength();
        } catch (Exception e) {
            throw ((BaseImplConnection)connection.context).errors.wrap(e);
        }
    }

    private static int completeUtf8Length(byte[] bytes, int length) {
        int i = length - 1;
        int limit = Math.max(0, length - 4);
        while (i > limit && (bytes[i] & 0xC0) == 0x80) i--;
        if (i < 0) return length;
        int b = bytes[i] & 0xFF;
        int need = b >= 0xF0 ? 4 : b >= 0xE0 ? 3 : b >= 0xC0 ? 2 : 1;
        return (length - i < need) ? i : length;
    }

    public final boolean hasStream() {
        // Reports a stream only when it supports mark, so a non-markable stream counts as absent.
        return stream != null && stream.markSupported();
    }

    public void rejectNull(boolean yesReject) throws SQLException {
        // This type cannot hold null, so asking to reject null fails instead of recording a flag.
        if (yesReject) throw DrdaDataTypes.unsupported("UTF8InputStream", "null");
    }


    @Override
    public final boolean matchesType(int type) {
        // Type 16 is accepted in addition to the value's own type.
        return type == this.type || (type == 16);
    }
}
