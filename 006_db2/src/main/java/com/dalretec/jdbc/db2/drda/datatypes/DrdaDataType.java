package com.dalretec.jdbc.db2.drda.datatypes;

import com.dalretec.db2util.DRDAProtocolException;
import com.dalretec.jdbc.db2.data.DB2DataValue;
import com.dalretec.jdbc.db2.drda.DrdaRequestState;
import com.dalretec.jdbc.db2.drda.DrdaContext;
import com.dalretec.jdbc.db2.drda.DrdaOverflowReader;
import com.dalretec.jdbc.db2.drda.DrdaOutputStream;
import com.dalretec.jdbc.db2base.DrdaCodecSettings;

import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;

/**
 * This class represents an SQL type in the DRDA protocol.
 */
public abstract class DrdaDataType extends DrdaType
{
    private static String revision = "$Revision: #2 $";

    /**
     * Allocated on first use and zero-filled; it must hold at least the largest padding requested.
     */
    protected byte[] padBuffer = null;

    /**
     * Creates a new instance of this class.
     * @param owner the driver config object that owns this datatype
     * @param driverType the DRDA type code
     * @param sqlType the sql type number
     * @param name the name of this sql type
     */
    public DrdaDataType(DrdaContext owner, short driverType, int sqlType, String name, int extended){
        super(owner, driverType, sqlType, name, extended);
        variableLength = false;
    }

    @Override
    public boolean writeDescriptor(DrdaOverflowReader request, DrdaRequestState col, DB2DataValue value, byte[] buffer, int offset, boolean descriptorLevel) throws DRDAProtocolException, SQLException {
        // Fixed-length descriptor: type code (plus 1 when nullable), 0, then byteLength truncated
        // to a byte.
        buffer[offset] = (byte)(((DrdaType) col.dataType).typeCode + (ignoreNullability || !col.nullable ? 0 : 1));
        buffer[offset + 1] = 0;
        buffer[offset + 2] = (byte)col.byteLength;
        return false;
    }

    @Override
    public void writeBytesChunk(DrdaOverflowReader request, DrdaOutputStream sink, DrdaRequestState col, byte[] buffer, int offset, int length) throws DRDAProtocolException, SQLException {
        // Longer input is rejected. Shorter input is padded, so 5 bytes into an 8-byte column gets
        // 3 zero bytes.
        if (length > col.byteLength) throw newLengthError();
        sink.writeRaw(buffer, offset, length);
        // pad the value with zero bytes up to the column length
        int padding = col.byteLength - length;
        if (padding > 0){
            if (this.padBuffer == null) this.allocateBuffer();
            sink.writeRaw(this.padBuffer, 0, padding);
        }
    }

    @Override
    public void writeStream(DrdaOverflowReader request, DrdaOutputStream sink, DrdaRequestState col, InputStream x) throws SQLException, DRDAProtocolException {
        try {
    	    // Reading one byte past the column length detects oversize input. The mark lets the
    	    // caller reset the stream.
    	    sink.ensureCapacity(col.byteLength + 1);
    	    if (x.markSupported()) x.mark(Integer.MAX_VALUE);
    	    int remaining = readUpTo(x, sink.buffer, sink.position, col.byteLength + 1);

    	    if (remaining > col.byteLength) throw newLengthError();

    	    // The read went straight into sink.buffer, so offset and count are advanced by hand.
    	    sink.position += remaining;
            sink.length += remaining;

            remaining = col.byteLength - remaining;
            if (remaining > 0){
        		if (this.padBuffer == null) this.allocateBuffer();
        		sink.writeRaw(this.padBuffer, 0 , remaining);
    	    }
        } catch (IOException e){
	        throw ((DrdaCodecSettings) this.owner.connection).errors.wrap(e);
        }
    }

    /**
     * Reads from in until len bytes are in b from off or the stream ends, as one read may return
     * fewer; the count read, 0 for an empty stream.
     */
    protected static int readUpTo(InputStream in, byte[] b, int off, int len) throws IOException {
        int count = 0;
        int n;
        while (count < len && (n = in.read(b, off + count, len - count)) != -1) {
            count += n;
        }
        return count;
    }

    protected void allocateBuffer(){
        // Sized by fixedLength, so padding is bounded by it.
        this.padBuffer = new byte[fixedLength];
    }
}
