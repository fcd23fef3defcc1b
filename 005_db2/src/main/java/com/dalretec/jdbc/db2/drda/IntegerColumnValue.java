/*
 * Sends a lengthed stream's length as a parameter and reads back a fixed four-byte value per row,
 * which fetchRow and finish wrap in a DB2Blob or turn into a null. The constructor takes the
 * four-byte buffer from the connection's byte array cache. Each non-null readResponse refills it
 * in place, and releaseCache returns it. setLengths and readHeader both derive precision and
 * displaySize, but readHeader does so only while precision is still zero.
 */
package com.dalretec.jdbc.db2.drda;

import com.dalretec.db2util.DRDAProtocolException;
import com.dalretec.db2util.IUtilCacheableArgs;
import com.dalretec.jdbc.db2.DB2Blob;
import com.dalretec.jdbc.db2base.DrdaLengthedStream;
import com.dalretec.jdbc.db2base.DrdaWriteContext;
import com.dalretec.jdbc.db2base.DrdaReadContext;
import com.dalretec.jdbc.db2base.DataValue;

import java.sql.SQLException;

/**
 * Column value read as a fixed four-byte value and exposed
 * as a {@link DB2Blob}.
 */
public class IntegerColumnValue  extends ColumnValue {

    public IntegerColumnValue(DrdaContext connection) {

        super(connection);

        this.rowCount = 0x19;

        this.columnCount = 0x3c1;

        this.hasData = true;

        this.isInitialized = true;

        this.isSuspended = false;

        this.isLast = true;

        this.isTruncated = true;

        this.isEnabled = false;

        this.blockSize = 1;

        this.isRetried = true;

        bytes = connection.byteArrayCache.allocate(4);
    }

    // implementation of abstract base

    @Override
    public void writeRequest(DrdaOutputStream outputStream,
                              DrdaWriteContext parser)
            throws DRDAProtocolException, SQLException {
        // From protocol version 8 the length goes out as a marker byte 2 followed by an eight-byte
        // length. Older versions send a four-byte length. Both paths require dbInfo to hold a
        // DrdaLengthedStream, or the cast throws.
        if(connection.protocolVersion >= 8) {
            outputStream.writeByte(2);
            outputStream.writeLong(
                    (long) (int) ((DrdaLengthedStream) info.dbInfo.getObject()).getLength());
        }
        else {
            outputStream.writeInt(
                    (int) ((DrdaLengthedStream) info.dbInfo.getObject()).getLength());
        }
    }

    @Override
    public void readResponse(DrdaInputReader inputReader, DrdaReadContext context)
            throws DRDAProtocolException, SQLException {

        // The indicator byte is read only when hasData is set, and the constructor sets it. A
        // nonzero byte sets isSuspended, which fetchRow and finish turn into a null, and the four
        // value bytes are then not read.
        if(!(isSuspended = hasData && (inputReader.inputStream.readUnsignedByteAsShort() != 0))) {

            inputReader.inputStream.readBytes(this.bytes, 0, 0x4);

            // retryCount on the reader goes up once for each non-null value read.
            inputReader.retryCount++;

            info.hasParameters = false;
        }
    }

    @Override
    public void writeHeader(DrdaOutputStream outputStream,
                            DrdaWriteContext parser)
            throws DRDAProtocolException, SQLException {

        outputStream.writeByte(this.rowCount);

        // The declared length of 4 matches the four bytes readResponse reads.
        outputStream.writeShort(0x4);
    }

    @Override
    public void setLengths(int codePointLength,
                           int offset,
                           int blockSize,
                           long totalLength) {
        // A codePointLength of 32777 at offset 0 is handled like a total above Integer.MAX_VALUE:
        // both clamp precision and displaySize to Integer.MAX_VALUE.
        if(offset == 0 && codePointLength == 32777) {
            info.precision = Integer.MAX_VALUE;
            info.displaySize = Integer.MAX_VALUE;
        }
        else if(totalLength > Integer.MAX_VALUE) {
            info.precision = Integer.MAX_VALUE;
            info.displaySize = Integer.MAX_VALUE;
        }
        else {
            info.precision = (int) totalLength;

            // displaySize is double the length. For example, totalLength 100 gives precision
            // 100 and displaySize 200. A precision above 1073741823 clamps it to Integer.MAX_VALUE.
            if(info.precision > (Integer.MAX_VALUE >> 1)) {
                info.displaySize = Integer.MAX_VALUE;
            }
            else
                info.displaySize = (info.precision << 1);
        }

        info.length = codePointLength;

        info.scale = 0;

        info.flags = 0;
    }

    @Override
    public void readHeader(DrdaInputReader inputReader, DrdaReadContext context)
            throws DRDAProtocolException, SQLException {

        info.length = (int) inputReader.inputStream.readShort();

        // Precision is still zero only when setLengths has not set it, and the header length then
        // supplies it. Through the short cast the 16-bit value 32777 reads as -32759 and clamps
        // both fields. Otherwise a length of 10 gives precision 10 and displaySize 20.
        if(info.precision == 0) {
            // Unknown length.

            if((short) info.length == -32759) {
                info.precision = Integer.MAX_VALUE;
                info.displaySize = Integer.MAX_VALUE;
            }
            else {

                info.precision = info.length;

                if(info.length > (Integer.MAX_VALUE >> 1)) {
                    info.displaySize = Integer.MAX_VALUE;
                } else
                    info.displaySize = (info.length << 1);
            }
        }
        info.scale = 0;
        info.flags = 0;
    }

    @Override
    public DataValue fetchRow(int offset,
                                   DrdaColumn column)
            throws DRDAProtocolException, SQLException {

        DataValue value = connection.valueFactory.newBlobValue();

        if(isSuspended) {
            value.setNull();
        }
        else {
            value.setValue(new DB2Blob(bytes, connection.connection, column));
        }
        return value;
    }

    @Override
    public void finish() throws DRDAProtocolException, SQLException {

        if(isSuspended) {
            // Unlike fetchRow, finish passes a fixed code to setNull and no column to the blob.
            info.dbInfo.setNull(19);
        }
        else {
            info.dbInfo.setValue(new DB2Blob(bytes,
                    connection.connection, null));
        }
    }

    @Override
    public void releaseCache(IUtilCacheableArgs context) {
        // Returns the four-byte buffer allocated in the constructor to the connection's cache.
        connection.byteArrayCache.release(bytes);
    }
    //- PRIVATE

    private static String footprint = "$Revision: #1 $";

    /**
     * Allocated once in the constructor and overwritten in place by every non-null readResponse.
     */
    byte[] bytes;                  // 4 bytes
}
