/*
 * Writes variable-length binary values to a DRDA output stream as a length field followed by the
 * raw bytes, taking them from a byte slice, an InputStream or a DrdaLengthedStream. It also fills
 * the three-byte column descriptor. Each write path rejects a value longer than maxLength through
 * overflowError(). The stream path cannot know the length beforehand, so it reserves the length
 * field, reads straight into writer.buffer and patches the length afterwards.
 */
package com.dalretec.jdbc.db2.drda.datatypes;

import com.dalretec.db2util.DRDAProtocolException;
import com.dalretec.jdbc.db2.data.DB2DataValue;
import com.dalretec.jdbc.db2.drda.DrdaRequestState;
import com.dalretec.jdbc.db2.drda.DrdaContext;
import com.dalretec.jdbc.db2.drda.DrdaOverflowReader;
import com.dalretec.jdbc.db2.drda.DrdaOutputStream;
import com.dalretec.jdbc.db2base.DrdaLengthedStream;

import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;

public abstract class AbstractVarBinaryType extends AbstractDataType {
    static private String revision = "$Revision: #4 $";

    /** The fewest bytes a value takes. */
    public int minLength;

    public AbstractVarBinaryType(DrdaContext config, short drdaType, int codePoint, String javaName, int jdbcType) {
        super(config, drdaType, codePoint, javaName, jdbcType);
        nullable = true;
    }

    @Override
    public void writeBytesChunk(DrdaOverflowReader request, DrdaOutputStream writer, DrdaRequestState cd, byte[] b, int offset, int length) throws DRDAProtocolException, SQLException {
        // The check runs before anything is written, so an oversized chunk leaves the stream
        // unchanged. A length exactly equal to maxLength is accepted.
        if (length > maxLength) {
            throw overflowError();
        }
        writer.writeLength(length);
        writer.writeRaw(b, offset, length);
    }

    @Override
    public void writeStream(DrdaOverflowReader request, DrdaOutputStream writer, DrdaRequestState column, InputStream stream) throws SQLException, DRDAProtocolException {
        try {
            // room for the 2-byte length plus one byte past the max length to detect overflow
            writer.ensureCapacity(maxLength+3);

            // Marks the start when the stream supports it. The largest read limit keeps the mark
            // valid however many bytes the loop below consumes.
            if ( stream.markSupported() ) {
                stream.mark(Integer.MAX_VALUE);
            }

            int lengthPos = writer.position;
            writer.writeLength(0);       // will fill in actual length later 

            // read one byte past the max length to detect overflow
            int trueMax = maxLength+1;
            int totalRead = 0;
            int r;
            do {
                // Each read asks only for the bytes still missing up to trueMax, so the loop never
                // copies more than maxLength+1 bytes.
                r = stream.read(writer.buffer, writer.position, trueMax-totalRead);
                if ( r == -1 ) { // end of stream
                    break;
                }
                totalRead += r;
                writer.position += r;
                // Bytes land in the buffer without going through the writer's own methods, so the
                // used length has to be raised here by hand.
                writer.length = Math.max(writer.length, writer.position);
            } while ( totalRead < trueMax);
            // if total returned is trueMax, the value is longer than the max length
            if ( totalRead == trueMax ) {
                throw overflowError();
            }
            // fill in actual length of the return stream
            writer.position = lengthPos;
            writer.writeLength(totalRead);
            // move the position past the data
            writer.position += totalRead;
        } catch (IOException e) {
            throw owner.errorFactory.wrap(e);
        }
    }

    @Override
    public void writeByteSource(DrdaOverflowReader request, DrdaOutputStream writer, DrdaRequestState cd, DrdaLengthedStream value) throws SQLException, DRDAProtocolException {
        int strLength = (int) value.getLength();

        if ( strLength > maxLength ) {
            throw overflowError();
        }
        // Reserves the length field plus the data so copyTo can write straight into writer.buffer
        // at the current position.
        writer.ensureCapacity(strLength+2);
        writer.writeLength(strLength);

        value.copyTo(0, writer.buffer, writer.position, strLength);

        writer.position += strLength;
        writer.length = Math.max(writer.length, writer.position);        
    }

    @Override
    public void writeByteSourceChunk(DrdaOverflowReader request, DrdaOutputStream writer, DrdaRequestState cd, DrdaLengthedStream value) throws SQLException, DRDAProtocolException {
        int byteLength = (int)value.getLength();
        if ( byteLength > maxLength ) {
            throw overflowError();
        }
        writer.ensureCapacity(byteLength+2);
        writer.writeLength(byteLength);

        value.copyTo(0, writer.buffer, writer.position, byteLength);

        writer.position += byteLength;
        writer.length = Math.max(writer.length, writer.position);
    }

    @Override
    public boolean writeDescriptor(DrdaOverflowReader request, DrdaRequestState cd, DB2DataValue value, byte[] fddata, int offset, boolean unused) throws DRDAProtocolException, SQLException {
        // The first byte is the column's type code, plus one when the column is nullable and
        // ignoreNullability is off. The next two bytes hold the column's maxLength big-endian, so
        // maxLength 300 gives 0x01 0x2C.
        fddata[offset+0] = (byte) (((DrdaType)cd.dataType).typeCode + (ignoreNullability || !cd.nullable ? 0 : 1));
        fddata[offset+1] = (byte) ((cd.dataType.maxLength >> 8) & 0xff);
        fddata[offset+2] = (byte) (cd.dataType.maxLength & 0xff);

        return false;
    }
}
