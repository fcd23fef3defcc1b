/*
 * Reads, writes and converts a large-object column value. writeRequest sends a marker byte and a
 * length, turning the parameter into converted bytes or a buffered lengthed stream first.
 * readResponse reads a null indicator, a length and, depending on the kind byte, inline bytes or
 * an 8-byte locator, and sets info.hasParameters and info.describeOnly. setLengths or readHeader
 * fill display size and precision before rows are read. fetchRow and finish turn the stored form
 * into a Blob, Clob, byte or string value, following the connection's jdbcType. closeSources and
 * releaseCache free the handles and the cached buffers.
 */
package com.dalretec.jdbc.db2.drda;

import com.dalretec.db2util.ByteBuffer;
import com.dalretec.db2util.DrdaClobHandle;
import com.dalretec.db2util.IUtilCacheableArgs;
import com.dalretec.db2util.UtilByteArrayCache;
import com.dalretec.db2util.DRDAProtocolException;
import com.dalretec.jdbc.db2.DB2Blob;
import com.dalretec.jdbc.db2.DB2Clob;
import com.dalretec.jdbc.db2base.DrdaWriteContext;
import com.dalretec.jdbc.db2base.DataValue;
import com.dalretec.jdbc.db2base.DrdaCodecSettings;
import com.dalretec.jdbc.db2base.DrdaLengthedReader;
import com.dalretec.jdbc.db2base.DrdaLengthedStream;
import com.dalretec.jdbc.db2base.DrdaReadContext;

import java.sql.SQLException;
import java.sql.Types;

/**
 * Value class for a BLOB column.
 */
public class BlobValue extends ColumnValue {

    private static String footprint = "$Revision: #3 $";

    /**
     * Form of the value taken from the kind byte: 1 means inline bytes in data, and 3 means an
     * 8-byte locator in scratch. Any other value uses the locator or stream handle set through
     * setDataHandle or setStreamHandle.
     */
    int kind;
    /**
     * Length in bytes, from the response or from setLengths; getMaxLength returns it and the
     * default Blob case wraps it.
     */
    long length;
    byte[] data;  // input data value
    /**
     * Holds the 8-byte locator read for kind 3; getBytesValue and setBytesValue expose it.
     */
    byte[] scratch;
    public ByteBuffer locator;
    public DrdaClobHandle stream;
    char[] charBuffer;      //buffer to use to convert data to a string
    int charCount;


    public BlobValue(DrdaContext context) {
        super(context);

        rowCount = 199;
        columnCount = 989;
        this.hasData = true;
        isInitialized = true;
        isSuspended = false;
        this.isLast = true;
        isDescribed = true;
        blockSize = 1;
        isEnabled = false;

    }

    @Override
    public void writeRequest(DrdaOutputStream os, DrdaWriteContext rs) throws DRDAProtocolException, SQLException {

        // At protocol level 8 and above, a marker byte is followed by an 8-byte length; below that
        // only a 4-byte length is written.
        if (connection.protocolVersion >= 0x08) {
            os.writeByte(2);
            switch ((info.dbInfo).getValueType()) {

                default:
                    // Any other value type is first turned into bytes with the default converter
                    // and stored back on dbInfo. The length written is therefore the converted
                    // byte count: a value that converts to 3 bytes writes 3.
                    info.dbInfo.setValue(DataValue.convert(
                            info.dbInfo.getString(-1, connection.errorFactory),
                            connection.defaultConverter, connection.errorFactory));
                    os.writeLong((long) info.dbInfo.getBytes(-1, connection.errorFactory).length);
                    break;

                case 16:
                    // The value is already a lengthed stream, so its own length is sent unchanged.
                    os.writeLong((long) (int) ((DrdaLengthedStream) info.dbInfo.getObject()).getLength());
                    break;

                case 14:
                case 15:
                case 17:
                case 18:
                case 20:
                    // spool the stream into temporary storage and send it as a locator
                    DrdaLengthedReader parameter = (DrdaLengthedReader)
                            info.dbInfo.getStream(-1, ((DrdaCodecSettings) connection.connection).codepage, connection.errorFactory);

                    // This first reader only supplies the character count. getStream is called a
                    // second time for the stream that the converter copies into the buffer.
                    long length = parameter.getLength();

                    ByteBuffer locator;
                    locator = new ByteBuffer();

                    connection.defaultConverter.convert(
                            info.dbInfo.getStream(-1, ((DrdaCodecSettings) connection.connection).codepage, connection.errorFactory),
                            (int) length,
                            locator.getOutputStream());
                    locator.length();

                    // The parameter is replaced by a type-16 lengthed stream over the buffer. The
                    // length written next is the buffer's byte count, not the reader's earlier
                    // count.
                    info.dbInfo.setValue(16,
                            new DrdaLengthedStream(locator.array(),
                                    locator.length(),
                                    ((DrdaCodecSettings) connection.connection).codepage,
                                    rs));

                    os.writeLong((long) (int) ((DrdaLengthedStream) info.dbInfo.getObject()).getLength());
                    break;
            }
        } else {
            info.dbInfo.setValue(DataValue.convert(
                    info.dbInfo.getString(-1, connection.errorFactory),
                    connection.defaultConverter, connection.errorFactory));
            os.writeInt(info.dbInfo.getBytes(-1, connection.errorFactory).length);
        }

        return;

    }

    @Override
    public void readResponse(DrdaInputReader is, DrdaReadContext st) throws DRDAProtocolException, SQLException {

        isSuspended = (is.inputStream.readByte() != 0);
        if (!isSuspended) {
            // When alignment is required, only a 4-byte length follows the indicator. A positive
            // length sets hasParameters, and zero or a negative value clears it.
            if (connection.isAlignmentRequired()) {
                // only the length is read
                length = is.inputStream.readBigEndianInt();

                if (length > 0) {
                    info.hasParameters = true;
                    info.describeOnly = false;

                }
                else {
                    info.hasParameters = false;
                    info.describeOnly = false;

                }

                return;
            }

            // Only this info code carries a kind byte and a long length; otherwise kind
            // keeps its earlier value.
            if ((short) info.length == -0x7FF7) {
                kind = is.inputStream.readByte();
                length = (int) is.inputStream.readBigEndianLong();
            }
            else {
                length = is.inputStream.readBigEndianInt();
            }

            // Inline bytes reuse the cached data buffer, which ensureCapacity enlarges when length
            // exceeds it.
            if (kind == 1) {
                // value is sent inline
                int IBMRLENGTH = (int) length;
                data = connection.byteArrayCache.ensureCapacity(data, IBMRLENGTH);
                is.inputStream.readBytes(data, 0, IBMRLENGTH);

                info.hasParameters = false;
                info.describeOnly = true;
                return;

            }

            if (kind == 3) {
                // value is sent as an 8-byte locator
                if (scratch == null)
                    scratch = connection.byteArrayCache.allocate(8);

                // scratch is allocated once and kept across rows, so each locator read overwrites
                // the previous one.
                is.inputStream.readBytes(scratch, 0, 8);
                info.hasParameters = true;

                info.describeOnly = false;

                info.closed = false; // value not actually extracted

                return;

            }

            // Any other kind carries nothing after the length; the value is reached through the
            // handles.
            info.hasParameters = true;
            info.describeOnly = false;

            return;

        } else {

            return;

        }

    }

    @Override
    public void setLengths(int type, int dim, int fieldid, long IBMRLENG) {
        // The long-length code with no dimension is treated as unbounded, so display size and
        // precision are set to Integer.MAX_VALUE.
        if (dim == 0 && type == 32777) {
            info.displaySize = Integer.MAX_VALUE;

            info.precision = Integer.MAX_VALUE;
        } else if (IBMRLENG > Integer.MAX_VALUE) {
            info.displaySize = Integer.MAX_VALUE;
            info.precision = Integer.MAX_VALUE;
        } else {
            info.displaySize = (int) IBMRLENG;
            info.precision = info.displaySize;
        }

        length = IBMRLENG;
        info.length = type;
        info.scale = 0;
        info.flags = 0;

        // A zero type falls back to the long-length info code.
        if (info.length == 0) {
            info.length = 32777;
        }

    }

    @Override
    public void readHeader(DrdaInputReader is, DrdaReadContext st) throws DRDAProtocolException, SQLException {

        // The two-byte header value is stored in info.length, which readResponse later compares
        // with the long-length code.
        info.length = is.inputStream.readUnsignedShort();

        // A length already set by setLengths is kept; only a zero length is filled in from the
        // code.
        if (info.displaySize == 0) {
            // Read as an unsigned short, 32777 casts to the short -32759, which is -0x7FF7. This
            // is the same code that setLengths stores.
            if ((short) info.length == -0x7FF7)
            {
                info.displaySize = Integer.MAX_VALUE;

                info.precision = Integer.MAX_VALUE;
            } else {
                info.displaySize = info.length;
                info.precision = info.length;
            }

        }
        info.scale = 0;
        info.flags = 0;

        return;

    }

    @Override
    public long getMaxLength() {
        return length;
    }


    @Override
    public DrdaClobHandle getStreamHandle() {
        return stream;
    }

    @Override
    public void setStreamHandle(DrdaClobHandle x) {
        stream = x;
    }

    // Locator use

    @Override
    public ByteBuffer getDataHandle() {
        return locator;
    }

    @Override
    public void setDataHandle(ByteBuffer locator) {
        this.locator = locator;
    }

    @Override
    public DataValue fetchRow(int resultType, DrdaColumn column) throws DRDAProtocolException, SQLException {
        DataValue v = null;

        // The connection setting, not the column type, decides between Blob and Clob results.
        if (connection.connection.jdbcType == Types.BLOB) {

            v = connection.valueFactory.newBlobValue();

            // A null indicator gives a null Blob value whatever the kind.
            if (isSuspended)
                v.setNull();
            else
                switch (kind) {
                    case 1:
                        // Inline data is returned as a byte value holding a copy of the first
                        // length bytes; it replaces the Blob value created above.
                        v = connection.valueFactory.newBytesValue();
                        v.setValue(copyRange(data, 0, (int) length));
                        break;

                    case 3:
                        // For a locator, the Blob is built from the column info and column, not
                        // from stored bytes.
                        v.setValue(new DB2Blob(connection.connection, info, column));
                        break;

                    default:
                        v.setValue(new DB2Blob(length, connection.connection, locator));
                        break;
                }

        } // end if (result is requested as a Java Blob)
        else {

            v = connection.valueFactory.newClobValue();

            if (isSuspended)
                v.setNull();
            else
                switch (kind) {
                    case 1:
                        // Result type 20 gets a Clob over decoded characters; any other result
                        // type gets a plain decoded string.
                        if (resultType == 20) {
                            int ccsidbytespertchar = info.requestBuffer.bytesPerChar();
                            // The char buffer holds length times bytesPerChar entries; for
                            // example, 100 bytes at 2 gives 200 chars.
                            int size = (int) length * ccsidbytespertchar;
                            // The buffer is handed to the Clob, so isStreaming is cleared to
                            // force a new one next time.
                            if (charBuffer == null || !isStreaming || charBuffer.length < size)
                                charBuffer = new char[size];

                            // charCount is the number of characters actually decoded, and the Clob
                            // uses it rather than the buffer's size.
                            charCount = info.requestBuffer.decodeChars(data, 0, (int) length, charBuffer, 0);

                            v.setValue(new DB2Clob(connection.connection, charBuffer, charCount, info));
                            isStreaming = false;
                        }
                        else {
                            v = connection.valueFactory.newStringValue();
                            v.setValue(info.requestBuffer.decode(data, 0, (int) length));
                        }

                        break;

                    case 3:
                        v.setValue(new DB2Clob(connection.connection, info, column));
                        break;

                    default:
                        // Stream-backed Clobs rely on setStreamHandle having been called earlier.
                        v.setValue(new DB2Clob(connection.connection, getStreamHandle()));
                        break;
                }

        }

        return v;
    }

    @Override
    public void finish() throws DRDAProtocolException, SQLException {
        // Only inline or null values can be null-typed or copied here; other kinds pass the
        // locator or stream.
        if (kind == 1 || isSuspended) {

            if (connection.connection.jdbcType == Types.BLOB) {
                if (isSuspended)
                    info.dbInfo.setNull(2);
                else
                    info.dbInfo.setValue(copyRange(data, 0, (int) length));
            } else {
                if (isSuspended)
                    info.dbInfo.setNull(10);
                else
                    info.dbInfo.setValue(info.requestBuffer.decode(data, 0, (int) length));
            }
        } else {
            // Locator and stream kinds pass the existing handles into a new Blob or Clob instead
            // of copying data.
            if (connection.connection.jdbcType == Types.BLOB)
                info.dbInfo.setValue(new DB2Blob(length, connection.connection, locator));
            else
                info.dbInfo.setValue(new DB2Clob(connection.connection, stream));
        }

    }

    @Override
    public int getTypeId() {
        // Returns the kind byte from the most recent long-length response, or its earlier value if
        // the code carried no kind.
        return kind;
    }


    @Override
    public byte[] getBytesValue() {
        return scratch;
    }


    @Override
    public void setBytesValue(byte[] scratch) {
        this.scratch = scratch;
    }


    @Override
    public void initCache(IUtilCacheableArgs args) {

        super.initCache(args);

        data = UtilByteArrayCache.EMPTY;


        return;

    }


    @Override
    public void closeSources(IUtilCacheableArgs args) {
        // The stream is released before the locator. A failed release clears the reference, while
        // a successful one leaves it set.
        if (stream != null)
            try {
                stream.release(true);
            } catch (DRDAProtocolException e) {
                stream = null;
            }
        if (locator != null)
            try {
                locator.release(true);
            } catch (DRDAProtocolException e) {
                locator = null;
            }

        return;

    }


    @Override
    public void releaseCache(IUtilCacheableArgs args) {


        // Both buffers go back to the cache. scratch is set to null so the next locator read
        // allocates a new 8-byte buffer, and data is reset by initCache instead.
        connection.byteArrayCache.release(data);
        connection.byteArrayCache.release(scratch);
        scratch = null;

    }

}
